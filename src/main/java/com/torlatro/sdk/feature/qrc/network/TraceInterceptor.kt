/*
 * Adds an x-trace-id header to every OkHttp request, holding the UUID encoded once at
 * construction.
 */
package com.torlatro.sdk.feature.qrc.network

import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response

class TraceInterceptor(uuid: UUID): Interceptor {

    private val trace = uuid.toEncoded()

    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header(TRACE_ID, trace).build())

}
