package com.torlatro.sdk.interceptors

import com.torlatro.sdk.commons.network.Scope
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Signs every request with a bearer token of the request's [Scope] (tagged by the network
 * client; Payment when untagged), and answers a 401 once with a freshly obtained token.
 */
abstract class AuthenticatorInterceptor : Interceptor, Authenticator {

    /**
     * The access token for [scope]; a fresh one when [forceRefresh]. Null when there is none.
     */
    protected abstract fun accessToken(scope: Scope, forceRefresh: Boolean): String?

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header(HEADER_AUTHORIZATION) != null) return chain.proceed(request)
        val token = accessToken(request.scope, false) ?: return chain.proceed(request)
        return chain.proceed(request.withToken(token))
    }

    override fun authenticate(route: Route?, response: Response): Request? {
        // A request that already failed with a refreshed token is not tried again.
        if (response.priorResponse != null) return null
        val token = accessToken(response.request.scope, true) ?: return null
        return response.request.withToken(token)
    }

    private val Request.scope: Scope
        get() = tag(Scope::class.java) ?: Scope.Payment

    private fun Request.withToken(token: String): Request =
        newBuilder().header(HEADER_AUTHORIZATION, "Bearer $token").build()

    private companion object {
        const val HEADER_AUTHORIZATION = "Authorization"
    }
}
