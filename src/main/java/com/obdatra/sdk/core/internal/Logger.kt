/*
 * Single logging hook; tag and throwable default to null, so callers may pass only a message.
 */
package com.obdatra.sdk.core.internal

interface Logger {
    fun log(tag: String? = null, message: String, throwable: Throwable? = null)
}
