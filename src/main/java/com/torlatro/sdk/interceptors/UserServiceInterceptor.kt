package com.torlatro.sdk.interceptors

import com.torlatro.sdk.core.auth.ServiceProvider
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Requests written against a service placeholder host, e.g. `https://qrc_service/path`, are sent
 * to the user's URL of that service (here QRC_SERVICE), keeping path and query.
 */
internal class UserServiceInterceptor(private val serviceProvider: ServiceProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val host = request.url.host
        if (!host.endsWith("_service")) return chain.proceed(request)
        val base = serviceProvider.getServiceUrls(host.uppercase()).getOrElse {
            throw IOException("No URL for service ${host.uppercase()}", it)
        }.urls.firstOrNull()?.url?.toHttpUrl() ?: throw IOException("No URL for service ${host.uppercase()}")
        val url = base.newBuilder().apply {
            request.url.pathSegments.filter { it.isNotEmpty() }.forEach { addPathSegment(it) }
            encodedQuery(request.url.encodedQuery)
        }.build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
