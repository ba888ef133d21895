package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.OAuthBrowserLoginSpec
import com.zalsavel.android.auth.TokenLoginSpec
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.auth.VerifySpec
import com.zalsavel.android.core.data.result.Result
import com.torlatro.sdk.commons.network.Scope

/**
 * Sign-in of the default auth path, through [TorlatroAuth].
 */
internal interface AuthProvider {

    val isLoggedIn: Boolean

    /**
     * The OAuth scopes needed for [scope]; all scopes of the SDK when [scope] is null.
     */
    fun resolveScopes(scope: Scope?): Array<out String>

    fun login(spec: OAuthBrowserLoginSpec, onResult: (Result<Unit, Throwable>) -> Unit)

    fun login(spec: TokenLoginSpec, onResult: (Result<Unit, Throwable>) -> Unit)

    fun verify(spec: VerifySpec, onResult: (Result<Unit, Throwable>) -> Unit)

    fun logout(): Result<Unit, Throwable>

    /**
     * True when the tokens held carry every scope of [scope] and have not expired.
     */
    fun hasValidTokens(scope: Scope): Boolean

    /**
     * An access token for [scope], refreshed first when needed; null when there is none.
     * Blocks while refreshing.
     */
    fun accessToken(scope: Scope, forceRefresh: Boolean = false): String?

    companion object {
        fun create(auth: TorlatroAuth, scopeProvider: ScopeProvider): AuthProvider = AuthProviderImpl(auth, scopeProvider)
    }
}

internal class AuthProviderImpl(
    private val auth: TorlatroAuth,
    private val scopeProvider: ScopeProvider,
) : AuthProvider {

    override val isLoggedIn: Boolean
        get() = auth.isLoggedIn

    override fun resolveScopes(scope: Scope?): Array<out String> =
        scope?.let { scopeProvider(it) } ?: Scope.values().flatMap { scopeProvider(it).toList() }.distinct().toTypedArray()

    override fun login(spec: OAuthBrowserLoginSpec, onResult: (Result<Unit, Throwable>) -> Unit) = auth.login(spec, onResult)

    override fun login(spec: TokenLoginSpec, onResult: (Result<Unit, Throwable>) -> Unit) = auth.login(spec, onResult)

    override fun verify(spec: VerifySpec, onResult: (Result<Unit, Throwable>) -> Unit) = auth.verify(spec, onResult)

    override fun logout(): Result<Unit, Throwable> = auth.logout()

    override fun hasValidTokens(scope: Scope): Boolean = auth.hasValidTokens(resolveScopes(scope))

    override fun accessToken(scope: Scope, forceRefresh: Boolean): String? =
        auth.getAccessToken(resolveScopes(scope), forceRefresh)
}
