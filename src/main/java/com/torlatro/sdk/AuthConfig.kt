/*
 * Holds auth settings filled in by an auth block; clientId and redirectUrl must be assigned before
 * they are read, and provider falls back when tokenProvider is unset.
 */
package com.torlatro.sdk

import com.torlatro.sdk.core.auth.ScopeProvider
import com.torlatro.sdk.core.auth.TokenProvider
import com.torlatro.sdk.core.auth.defaultScopeProvider

class AuthConfig {
    lateinit var clientId: String
    lateinit var redirectUrl: String
    var tokenProvider: TokenProvider? = null
    var scopeProvider: ScopeProvider = defaultScopeProvider

    /**
     * Each read while tokenProvider is null builds a new DefaultAuthProvider, so callers never
     * share one fallback instance.
     */
    internal val provider: TokenProvider
        get() = tokenProvider ?: DefaultAuthProvider()
}
