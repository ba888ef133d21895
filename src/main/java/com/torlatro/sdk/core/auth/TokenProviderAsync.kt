package com.torlatro.sdk.core.auth

/**
 * Callback-based variant; the callback may receive null instead of tokens.
 */
interface TokenProviderAsync : TokenProvider {

    /** Provide tokens for the [scopes] */
    fun provideTokens(scopes: Array<String>, callback: (OAuthTokens?) -> Unit)
}
