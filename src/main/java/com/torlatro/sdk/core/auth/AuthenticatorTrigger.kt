package com.torlatro.sdk.core.auth

import android.app.Activity
import com.torlatro.sdk.commons.network.Scope

/**
 * Starts the sign-in flows of the SDK; each reports true on success.
 */
internal interface AuthenticatorTrigger {

    fun login(activity: Activity, toolbarColor: Int? = null, onResult: ((Result<Boolean>) -> Unit)?)

    fun login(refreshToken: String, onResult: ((Result<Boolean>) -> Unit)?)

    fun elevate(activity: Activity, scope: Scope, onResult: ((Result<Boolean>) -> Unit)?)

    fun logout(invalidate: Boolean = true, onResult: ((Result<Boolean>) -> Unit)?)
}
