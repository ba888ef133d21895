/*
 * Both logins and elevate run through obtain. It asks the auth module for a token of the scope on
 * the IO dispatcher in the SDK scope, with forceRefresh set. A non-null token counts as success,
 * and the matching analytics event is reported before onResult runs. Logout runs synchronously on
 * the caller's thread.
 */
package com.torlatro.sdk.core.auth

import android.app.Activity
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.TorlatroScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * On the token-provider path the app signs the user in itself; logging in here asks the app's
 * token provider for tokens of the scope.
 */
internal class TokenProviderAuthenticatorTrigger(
    private val authModule: AuthModule,
    private val reporter: AuthAnalyticsReporter,
) : AuthenticatorTrigger {

    override fun login(activity: Activity, toolbarColor: Int?, onResult: ((Result<Boolean>) -> Unit)?) {
        reporter.reportAuthStarted()
        obtain(Scope.Payment, onResult) { reporter.reportAuthSuccess() }
    }

    override fun login(refreshToken: String, onResult: ((Result<Boolean>) -> Unit)?) {
        reporter.reportAuthStarted()
        obtain(Scope.Payment, onResult) { reporter.reportAuthSuccess() }
    }

    override fun elevate(activity: Activity, scope: Scope, onResult: ((Result<Boolean>) -> Unit)?) {
        reporter.reportVerifyStarted()
        obtain(scope, onResult) { reporter.reportVerifySuccess() }
    }

    override fun logout(invalidate: Boolean, onResult: ((Result<Boolean>) -> Unit)?) {
        authModule.logout()
        onResult?.invoke(Result.success(true))
    }

    private fun obtain(scope: Scope, onResult: ((Result<Boolean>) -> Unit)?, onSuccess: () -> Unit) {
        TorlatroScope.sdk.launch(Dispatchers.IO) {
            // A thrown error becomes a failure result. A null token gives success(false), which
            // reports no success event.
            val result = runCatching { authModule.accessToken(scope, forceRefresh = true) != null }
            if (result.getOrNull() == true) onSuccess()
            // onResult runs on the IO dispatcher's thread, not the caller's.
            onResult?.invoke(result)
        }
    }
}
