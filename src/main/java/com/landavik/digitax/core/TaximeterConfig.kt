/*
 * Holds mutable meter update and logging settings, plus a read-only log filter.
 */
package com.landavik.digitax.core

interface TaximeterConfig {
    var meterUpdateMethod: UpdateMethod
    var meterUpdateIntervalMs: Long
    var useLegacyLogger: Boolean
    var logProtocol: Boolean
    val logFilter: List<String>
}
