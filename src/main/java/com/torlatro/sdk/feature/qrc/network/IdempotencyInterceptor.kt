/*
 * Stamps every request sent through the client with an x-idempotency-id header carrying one fixed
 * UUID; header() replaces any value already present instead of adding another.
 */
package com.torlatro.sdk.feature.qrc.network

import java.util.UUID

import okhttp3.Interceptor
import okhttp3.Response

private const val HEADER_IDEMPOTENCY_ID = "x-idempotency-id"

internal class IdempotencyInterceptor(
    private val id: UUID
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header(HEADER_IDEMPOTENCY_ID, id.toString())
            .build()
    )
}
