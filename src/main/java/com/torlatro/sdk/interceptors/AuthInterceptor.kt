/*
 * Gives the shared auth interceptor its tokens by asking an AuthProvider, passing the request's
 * scope and the refresh flag straight through.
 */
package com.torlatro.sdk.interceptors

import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.auth.AuthProvider
import com.torlatro.sdk.core.auth.MerchantConfig

/**
 * Tokens of the default auth path.
 */
internal class AuthInterceptor(
    private val authProvider: AuthProvider,
    private val merchantConfig: MerchantConfig,
) : AuthenticatorInterceptor() {
    override fun accessToken(scope: Scope, forceRefresh: Boolean): String? =
        authProvider.accessToken(scope, forceRefresh)
}
