package com.torlatro.sdk.interceptors

import com.torlatro.sdk.meta.AppInfo
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the SDK's user agent with every request.
 */
internal class UserAgentInterceptor(private val appInfo: AppInfo) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("User-Agent", appInfo.userAgent).build())
}
