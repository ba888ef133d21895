/*
 * Fallback provider that AuthConfig.provider returns when no tokenProvider is set; provideTokens
 * always throws AssertionError, so token requests must be handled elsewhere, by the wrapper its
 * message names.
 */
package com.torlatro.sdk

import com.torlatro.sdk.core.auth.AuthProvider
import com.torlatro.sdk.core.auth.OAuthTokens
import com.torlatro.sdk.core.auth.TokenProviderSuspending

internal class DefaultAuthProvider(internal val authProvider: AuthProvider? = null) :
    TokenProviderSuspending {
    override suspend fun provideTokens(scopes: Array<out String>): OAuthTokens {
        throw java.lang.AssertionError("Unreachable state, should call TorlatroAuth wrapper")
    }
}
