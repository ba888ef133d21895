/*
 * Logging options; allowWhileRoaming stays true unless a logging block sets it.
 */
package com.torlatro.sdk

class LogConfig {
    var allowWhileRoaming: Boolean = true
}
