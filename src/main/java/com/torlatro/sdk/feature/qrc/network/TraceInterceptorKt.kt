/*
 * Defines the trace header name and turns a UUID's text into URL-safe, unwrapped Base64.
 */
package com.torlatro.sdk.feature.qrc.network

import android.util.Base64
import java.util.UUID

internal const val TRACE_ID = "x-trace-id"

@Suppress("TooGenericExceptionCaught")
internal fun UUID.toEncoded(): String {
    val string = toString()
    return try {
        Base64.encodeToString(string.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
    } catch (e: AssertionError) {
        string
    }
}
