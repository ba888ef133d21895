/*
 * Sets the X-Payment-Reference header to one fixed value on each request, replacing any earlier
 * value.
 */
package com.torlatro.sdk.feature.qrc.network

import okhttp3.Interceptor
import okhttp3.Response

internal class ReferenceInterceptor(private val reference: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request()
            .newBuilder()
            .header(HEADER_REFERENCE_KEY, reference)
            .build()
    )
}
