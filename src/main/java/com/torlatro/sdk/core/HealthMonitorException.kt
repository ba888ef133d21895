/*
 * An exception that carries a tag alongside its message and optional cause.
 */
package com.torlatro.sdk.core

class HealthMonitorException @JvmOverloads constructor(
    val tag: String,
    message: String?,
    cause: Throwable? = null
) : Exception(message, cause)
