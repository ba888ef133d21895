/*
 * Exposes the observable authentication state of a TorlatroAuth instance; create wraps the given
 * auth in the internal implementation.
 */
package com.torlatro.android.sdk.core.auth

import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.commons.state.State

interface AuthStateProvider {
    val authState: State<AuthState>
    companion object {
        fun create(auth: TorlatroAuth): AuthStateProvider = AuthStateProviderImpl(auth)
    }
}
