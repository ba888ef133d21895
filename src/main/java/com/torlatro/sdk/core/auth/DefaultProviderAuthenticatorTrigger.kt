/*
 * Routes login, scope elevation, refresh-token login and logout onto an auth provider, reporting
 * start and success events to analytics. Activity-based calls and logout are posted onto the
 * events loop. Inside the posted block, a toolbar color comes from the activity theme unless one
 * is given, a spec is built, and the spec goes to the provider. Each provider result is reduced to
 * a Result<Boolean> for the optional callback, so success always reads as true. When nobody is
 * logged in, elevation first runs a browser login and starts verification only after that login
 * succeeds. Refresh-token login is not posted to the loop.
 */
package com.torlatro.sdk.core.auth

import android.app.Activity
import android.content.res.TypedArray
import com.zalsavel.android.auth.OAuthBrowserLoginSpec
import com.zalsavel.android.auth.TokenLoginSpec
import com.zalsavel.android.auth.VerifySpec
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.onErrorResume
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.warn
import com.torlatro.sdk.extensions.toKotlinResult

internal class DefaultProviderAuthenticatorTrigger(
        private val authProvider: AuthProvider,
        private val loop: EventsLoop,
        private val reporter: AuthAnalyticsReporter
) : User, AuthenticatorTrigger, Loggable {

    override fun login(
            activity: Activity,
            toolbarColor: Int?,
            onResult: ((Result<Boolean>) -> Unit)?
    ) {
        loop.post {
            // An explicit color wins; otherwise the theme's background color is used, or -1 when
            // the theme yields none.
            val color = toolbarColor ?: activity.toToolbarColor()

            login(activity, color, onResult)
        }
    }

    override fun elevate(
            activity: Activity,
            scope: Scope,
            onResult: ((Result<Boolean>) -> Unit)?
    ) {
        loop.post {
            val toolbarColor = activity.toToolbarColor()

            // Login state is read when the posted block runs, not when elevate was called.
            if (authProvider.isLoggedIn) {
                elevate(activity, scope, toolbarColor, onResult)
            } else {
                // Log in first, then continue with the verification
                login(activity, toolbarColor) { result ->
                    if (result.isSuccess) {
                        // The caller's callback is handed on, so on this path it fires once, with
                        // the verification result.
                        elevate(activity, scope, toolbarColor, onResult)
                    }

                    // A failed login is reported straight to the caller and verification is
                    // skipped.
                    if (result.isFailure && null != onResult) {
                        onResult(result)
                    }
                }
            }
        }
    }

    private fun elevate(
            activity: Activity?,
            scope: Scope?,
            color: Int,
            onResult: ((Result<Boolean>) -> Unit)?
    ) {
        // Success is reported only for a Success result, after the callback has run; a failure
        // gets no analytics event.
        reporter.reportVerifyStarted()

        val spec = VerifySpec.builder()
                .setActivity(activity)
                .setToolbarColor(color)
                .addScopes(*authProvider.resolveScopes(scope))
                .build()

        authProvider.verify(spec) { result ->
            if (null != onResult) {
                // The provider's success value is replaced by true, so callers learn only that it
                // succeeded; a Failure passes through unchanged.
                when (result) {
                    is Success -> Success(true)

                    is Failure -> result
                }.also {
                    onResult(it.toKotlinResult())
                }
            }

            if (result is Success) {
                reporter.reportVerifySuccess()
            }
        }
    }

    private fun login(activity: Activity, toolbarColor: Int, onResult: ((Result<Boolean>) -> Unit)?) {

        reporter.reportAuthStarted()

        val spec = defaultLoginSpec(activity, toolbarColor)

        authProvider.login(spec) { result ->
            if (null != onResult) {
                when (result) {
                    is Success -> Success(true)

                    is Failure -> result
                }.also {
                    onResult(it.toKotlinResult())
                }
            }

            if (result is Failure) {
                // Failures are only logged as warnings; the reporter has no failure event.
                warn("login error", result.error)
            }

            if (result is Success) {
                reporter.reportAuthSuccess()
            }
        }
    }

    private fun loginToken(token: String, onResult: ((Result<Boolean>) -> Unit)?) {
        reporter.reportAuthStarted()

        val spec = tokenLoginSpec(token)

        authProvider.login(spec) { result ->
            if (null != onResult) {
                when (result) {
                    is Success -> Success(true)

                    is Failure -> result
                }.also {
                    // Unlike the browser login, the result here passes through onErrorResume {
                    // false } before conversion.
                    onResult(it.onErrorResume { false }.toKotlinResult())
                }
            }

            if (result is Success) {
                reporter.reportAuthSuccess()
            }
        }
    }

    override fun login(refreshToken: String, onResult: ((Result<Boolean>) -> Unit)?) {
        loginToken(refreshToken, onResult)
    }

    override fun logout(invalidate: Boolean, onResult: ((Result<Boolean>) -> Unit)?) {
        loop.post {
            // The provider's logout returns its result directly, so the mapping happens inside the
            // posted block.
            val result = when (val r = authProvider.logout()) {
                is Success -> Success(true)

                is Failure -> r
            }

            val kotlinResult = result.onErrorResume { false }.toKotlinResult()

            if (null != onResult) {
                onResult(kotlinResult)
            }
        }
    }

    private fun defaultLoginSpec(activity: Activity, color: Int): OAuthBrowserLoginSpec =
            OAuthBrowserLoginSpec.builder()
                    .setActivity(activity)
                    .setToolbarColor(color)
                    .addScopes(*authProvider.resolveScopes(Scope.Payment))
                    .build()

    private fun tokenLoginSpec(token: String): TokenLoginSpec =
            TokenLoginSpec.builder()
                    .setRefreshToken(token)
                    .build()

    private fun Activity.toToolbarColor(): Int {
        val array: TypedArray? = theme?.obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground))
        val color = try {
            // This reads index 0 of the single requested attribute, with -1 as the default.
            array?.getColor(0, -1)
        } finally {
            // The array is recycled in finally, so it is released even if getColor throws.
            array?.recycle()
        }
        return color ?: -1
    }
}
