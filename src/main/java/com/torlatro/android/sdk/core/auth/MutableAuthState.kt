/*
 * Holds auth state, starting at INITIALIZING and replaced by each value the auth's update listener
 * delivers.
 */
package com.torlatro.android.sdk.core.auth

import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.commons.state.MutableState

internal class MutableAuthState(auth: TorlatroAuth) : MutableState<AuthState> by MutableState.create(AuthState.INITIALIZING) {

    init {
        // Registered during construction, so updates flow from then on.
        auth.registerAuthStateUpdateListener { authState ->
            update { authState }
        }
    }
}
