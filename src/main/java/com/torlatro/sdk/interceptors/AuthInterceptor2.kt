/*
 * Gives the shared auth interceptor its tokens from an AuthModule, passing scope and refresh flag
 * straight through; null means no token.
 */
package com.torlatro.sdk.interceptors

import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.auth.AuthModule

/**
 * Tokens of the token-provider auth path.
 */
internal class AuthInterceptor2(private val authModule: AuthModule) : AuthenticatorInterceptor() {
    override fun accessToken(scope: Scope, forceRefresh: Boolean): String? =
        authModule.accessToken(scope, forceRefresh)
}
