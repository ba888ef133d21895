/*
 * Supplies a log tag that defaults to the implementing runtime class's simple name.
 */
package com.torlatro.sdk.core.log

interface Loggable {

    val logTag: String
        get() = javaClass.simpleName
}
