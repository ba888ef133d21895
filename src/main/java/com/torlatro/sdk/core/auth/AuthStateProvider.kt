/*
 * Exposes the auth state of a TorlatroAuth as a read-only State. Outside code sees only the
 * interface; the module builds it through create, and every read of authState returns one shared
 * delegate.
 */
package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.TorlatroAuth
import com.torlatro.sdk.commons.state.State

interface AuthStateProvider {
    val authState: State<AuthState>

    companion object {
        internal fun create(auth: TorlatroAuth): AuthStateProvider = AuthStateProviderImpl(auth)
    }
}

internal class AuthStateProviderImpl(private val auth: TorlatroAuth) : AuthStateProvider {

    /**
     * Registers its listener with auth on the first read of authState.
     */
    private val authStateDelegate by lazy { MutableAuthState(auth) }

    override val authState: State<AuthState> get() = authStateDelegate
}
