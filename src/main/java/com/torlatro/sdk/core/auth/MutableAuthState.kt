/*
 * Mirrors the auth state reported by TorlatroAuth as an observable MutableState. A listener
 * registered at construction pushes each reported state into an internal delegate, and every
 * observer and update call is forwarded to that delegate.
 */
package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.TorlatroAuth
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop

internal class MutableAuthState(auth: TorlatroAuth) : MutableState<AuthState> {

    /**
     * Starts as INITIALIZING until TorlatroAuth reports its first state.
     */
    private val delegate = MutableState.create(AuthState.INITIALIZING)

    init {
        // Replaces the delegate's value outright and ignores the previous one. Direct update calls
        // can overwrite it until the next report arrives.
        auth.registerAuthStateUpdateListener { newState ->
            delegate.update { newState }
        }
    }

    override fun addObserver(observer: StateObserver<AuthState>) = delegate.addObserver(observer)

    override fun addObserver(observer: StateObserver<AuthState>, loop: EventsLoop) = delegate.addObserver(observer, loop)

    override fun removeObserver(observer: StateObserver<AuthState>) = delegate.removeObserver(observer)

    override fun update(function: (AuthState) -> AuthState): Boolean = delegate.update(function)
}
