package com.torlatro.sdk.core.auth

/**
 * Coroutine variant; the returned tokens may be null instead of a value.
 */
interface TokenProviderSuspending : TokenProvider {

    /** Provide or fetch a fresh tokens for the [scopes] */
    suspend fun provideTokens(scopes: Array<out String>): OAuthTokens?
}
