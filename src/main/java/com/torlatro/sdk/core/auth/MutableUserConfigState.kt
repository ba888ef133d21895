/*
 * Turns TorlatroAuth config and auth-state reports into User.AuthState values posted to every
 * entry of publicApis. Config reports also update the observable delegate and a cached copy.
 * Auth-state reports read that cached copy to build LoggedIn.
 */
package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.TorlatroAuth
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop

internal class MutableUserConfigState(
    auth: TorlatroAuth
) : MutableState<UserConfig?> {

    private val auth: TorlatroAuth
    private val delegate = MutableState.create<UserConfig?>(null)
    /**
     * This is the last reported config, kept apart from the delegate. Calls to update change only
     * the delegate, never this copy.
     */
    private var config: UserConfig? = null

    init {
        this.auth = auth

        this.auth.registerUserConfigUpdateListener {
            updateConfig(it)
        }

        this.auth.registerAuthStateUpdateListener {
            updateState(it)
        }
    }

    override fun addObserver(observer: StateObserver<UserConfig?>) = delegate.addObserver(observer)

    override fun addObserver(observer: StateObserver<UserConfig?>, loop: EventsLoop) = delegate.addObserver(observer, loop)

    override fun removeObserver(observer: StateObserver<UserConfig?>) = delegate.removeObserver(observer)

    override fun update(function: (UserConfig?) -> UserConfig?): Boolean = delegate.update(function)

    private fun updateConfig(uc: UserConfig?) {
        config = uc
        delegate.update { uc }

        // A non-null config is published as LoggedIn. A null config is published as LoggedOut,
        // whatever the auth state is.
        val state = uc?.let {
            User.AuthState.LoggedIn(it.userInfo.toInfo())
        } ?: User.AuthState.LoggedOut

        publicApis.forEach {
            it.postValue(state)
        }
    }

    private fun updateState(state: AuthState) {
        val userState = when (state) {
            AuthState.INITIALIZING -> User.AuthState.Initial
            AuthState.LOGGED_OUT -> User.AuthState.LoggedOut
            AuthState.LOGGING_OUT -> User.AuthState.LoggedOut
            AuthState.LOGGING_IN -> User.AuthState.LoggingIn
            // LOGGED_IN before any config has arrived (config is still null) is published as
            // LoggingIn, so LoggedIn always carries user info.
            AuthState.LOGGED_IN ->
                (config?.userInfo?.toInfo())?.let { User.AuthState.LoggedIn(it) } ?: User.AuthState.LoggingIn
        }
        publicApis.forEach {
            it.postValue(userState)
        }
    }
}
