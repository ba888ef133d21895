/*
 * Holds the header name that ReferenceInterceptor writes.
 */
package com.torlatro.sdk.feature.qrc.network

internal const val HEADER_REFERENCE_KEY = "X-Payment-Reference"
