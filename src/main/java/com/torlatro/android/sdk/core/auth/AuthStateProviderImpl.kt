/*
 * Lazily builds one MutableAuthState per provider on first read of authState, so the auth listener
 * is registered only then.
 */
package com.torlatro.android.sdk.core.auth

import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.commons.state.State

internal class AuthStateProviderImpl(private val auth: TorlatroAuth) : AuthStateProvider {

    private val authStateDelegate by lazy { MutableAuthState(auth) }

    override val authState: State<AuthState> get() = authStateDelegate

}
