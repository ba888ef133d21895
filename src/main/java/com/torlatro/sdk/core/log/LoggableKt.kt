package com.torlatro.sdk.core.log

import com.torlatro.sdk.commons.util.Log

fun loggable(tag: String): Loggable = object : Loggable {
    override val logTag: String = tag
}

private val Loggable.logger: Log
    get() = Log.get(logTag)

fun Loggable.log(message: String) = logger.i(message)

fun Loggable.debug(message: String) = logger.d(message)

fun Loggable.warn(message: String, error: Throwable? = null) = logger.w(message, error)

/**
 * Text of a value for the logs: safe-to-log data gives its own text, anything else only its type.
 */
fun Any?.toLog(): String = when (this) {
    null -> "null"
    is SafeToLog -> toLogString()
    else -> javaClass.simpleName
}
