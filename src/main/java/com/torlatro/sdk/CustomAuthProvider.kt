/*
 * Token provider that ignores the requested scopes and returns OAuthTokens built from null, null
 * and 0L.
 */
package com.torlatro.sdk

import com.torlatro.sdk.core.auth.OAuthTokens
import com.torlatro.sdk.core.auth.TokenProviderSuspending

internal object CustomAuthProvider : TokenProviderSuspending {

    override suspend fun provideTokens(scopes: Array<out String>): OAuthTokens {
        return OAuthTokens(null, null, 0L)
    }
}
