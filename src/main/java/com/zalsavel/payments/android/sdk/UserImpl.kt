/*
 * Implements the SDK user and authentication manager on top of an AuthProvider, turning provider
 * auth-state events and merchant user-config changes into one observable User.AuthState. Both
 * observers are registered at construction on the given events loop, and each overridden login,
 * logout, elevate and hasScopes call posts its work to that same loop before touching the
 * provider. Browser logins and verify flows need a toolbar color, which is read from the activity
 * theme when the caller gives none. Refresh-token logins build a token spec instead. Each login
 * and verify outcome is sent to the analytics reporter before it is handed back as a Result.
 */
package com.zalsavel.payments.android.sdk

import android.app.Activity
import android.content.res.TypedArray
import com.zalsavel.android.auth.OAuthBrowserLoginSpec
import com.zalsavel.android.auth.TokenLoginSpec
import com.zalsavel.android.auth.VerifySpec
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.auth.model.UserInfo
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.payments.android.readers.core.network.extensions.toAuthScopes
import com.zalsavel.payments.android.sdk.analytics.AuthAnalyticsReporter
import com.torlatro.android.sdk.core.auth.AuthProvider
import com.torlatro.android.sdk.core.auth.AuthStateProvider
import com.torlatro.android.sdk.core.auth.AuthenticationManager
import com.torlatro.android.sdk.core.auth.MerchantConfig

internal class UserImpl(
    private val merchantConfig: MerchantConfig,
    private val authProvider: AuthProvider,
    private val authStateProvider: AuthStateProvider,
    private val loop: EventsLoop,
    internal val reporter: AuthAnalyticsReporter
) : User, AuthenticationManager {

    /**
     * Starts at Initial, and each observer event replaces the value without reading the previous
     * one, so the latest auth-state or user-config event wins.
     */
    private val _state = MutableState.create<User.AuthState>(User.AuthState.Initial)
    override val state: State<User.AuthState>
        get() = _state

    /**
     * Always requests the payment scope set, whatever scope an elevate call wants; elevate asks
     * for its own scopes later through verify.
     */
    private fun defaultLoginSpec(activity: Activity, toolbarColor: Int): OAuthBrowserLoginSpec {
        val builder = OAuthBrowserLoginSpec.builder()
            .setActivity(activity)
            .setToolbarColor(toolbarColor)

        return builder
            .addScopes(*Scope.Payment.toAuthScopes())
            .build()
    }

    /**
     * Only the refresh token is set; unlike the browser spec, no scopes are added.
     */
    private fun tokenLoginSpec(token: String): TokenLoginSpec {
        val builder = TokenLoginSpec.builder().setRefreshToken(token)
        return builder.build()
    }

    private val userConfigObserver = object : StateObserver<UserConfig> {

        override fun onNext(value: UserConfig?) {
            // A null config is ignored, so the last state stays until a non-null config or an
            // auth-state change arrives.
            if (value != null) _state.update {
                User.AuthState.Authorized.UserConfigUpdate(
                    this@UserImpl,
                    value
                )
            }
        }
    }

    private val authStateObserver = object : StateObserver<com.zalsavel.android.auth.AuthState> {
        override fun onNext(value: com.zalsavel.android.auth.AuthState) {
            _state.update { User.AuthState.AuthStateUpdate(value) }
        }

    }

    init {
        // Both observers deliver on loop, the same loop that the public calls below post to.
        authStateProvider.authState.addObserver(authStateObserver, loop)
        merchantConfig.userConfigState.addObserver(userConfigObserver, loop)
    }

    override fun elevate(activity: Activity, scope: Scope, onResult: (Result<AuthData, Throwable>) -> Unit) {
        // The toolbar color is read once inside the posted block and reused for both the login
        // step and the verify step.
        loop.post {
            val toolbarColor = activity.toToolbarColor()
            if (isLoggedIn) {
                elevate(activity, scope, toolbarColor, onResult)
            } else {
                // When logged out, a browser login runs first, and verify starts only if it
                // succeeds; a login failure goes straight to onResult.
                login(activity, toolbarColor) { loginResult ->
                    onLoginResult(loginResult)
                    loginResult.fold(onSuccess = {
                        elevate(activity, scope, toolbarColor, onResult)
                    }, onFailure = { fail ->
                        onResult(Result.error(fail))
                    }
                    )
                }
            }
        }
    }

    override fun hasScopes(scope: Scope, onResult: (Boolean) -> Unit) {
        loop.post {
            when {
                // Logged-in case: the provider checks the scopes asynchronously, with
                // reportErrorIfScopesInvalid set to true.
                isLoggedIn -> authProvider.getAccessTokenOrNullAsync(*scope.toAuthScopes(), reportErrorIfScopesInvalid = true, object: AuthProvider.HasScopesCallback {
                    override fun onResult(scopesAreValid: Boolean) {
                        onResult(scopesAreValid)
                    }
                })
                else -> onResult(false)
            }
        }
    }

    override val isLoggedIn: Boolean
        get() = authProvider.isLoggedIn

    override fun login(refreshToken: String) {
        loop.post {
            login(refreshToken) { onLoginResult(it) }
        }
    }

    override fun logout() {
        loop.post {
            authProvider.logout()
        }
    }

    internal fun onLoginResult(result: Result<AuthData, Throwable>) {}

    internal fun elevate(
        activity: Activity,
        scope: Scope,
        toolbarColor: Int,
        onResult: (Result<AuthData, Throwable>) -> Unit
    ) {
        // Does not post to loop; every caller here runs it inside a loop.post block or from a
        // login success callback.
        reporter.reportVerifyStarted()

        authProvider.verify(
            VerifySpec.builder()
                .setActivity(activity)
                .setToolbarColor(toolbarColor)
                .addScopes(*scope.toAuthScopes())
                .build(),
            object : AuthProvider.Callback<AuthData> {
                override fun onSuccess(result: AuthData) {
                    reporter.reportSucceeded(result)

                    onResult(Result.success(result))
                }

                override fun onFailure(exception: Throwable) {
                    reporter.reportFailed(exception)

                    onResult(Result.error(exception))
                }
            }
        )
    }

    override fun login(activity: Activity) {
        loop.post {
            login(activity, activity.toToolbarColor()) { onLoginResult(it) }
        }
    }

    /**
     * The result is discarded and onLoginResult is skipped, unlike the one-argument overload; a
     * null color falls back to the theme color.
     */
    override fun login(activity: Activity, toolbarColor: Int?) {
        loop.post {
            login(activity, toolbarColor ?: activity.toToolbarColor()) { }
        }
    }

    /**
     * The result goes only to onResult; onLoginResult is not called.
     */
    override fun login(activity: Activity, onResult: (Result<AuthData, Throwable>) -> Unit) {
        loop.post {
            login(activity, activity.toToolbarColor(), onResult)
        }
    }

    /**
     * A missing image URL template stays null rather than being wrapped in ProfileImageUrlImpl.
     */
    private fun UserInfo.toInfo(): User.Info = UserInfoImpl(
        userUUID = userUUID,
        publicName = publicName,
        imageUrlTemplate = imageUrlTemplate?.let { ProfileImageUrlImpl(it) },
        organizationUUID = organizationUUID,
        timeZoneId = timeZoneId,
        countryId = countryId,
        currency = currency
    )

    // Uses the theme's background color, falling back to white
    private fun Activity.toToolbarColor(): Int {
        // Index 0 below refers to colorBackground, the only attribute requested.
        val array: TypedArray? = theme?.obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground))
        val color = try {
            array?.getColor(0, 0xFFFFFFFF.toInt())
        } finally {
            array?.recycle()
        }
        // A null theme leaves both array and color null, which also ends at white.
        return color ?: 0xFFFFFFFF.toInt()
    }

    /**
     * Does not post to loop; every caller here invokes it from inside a loop.post block.
     */
    internal fun login(
        activity: Activity,
        toolbarColor: Int,
        onResult: (Result<AuthData, Throwable>) -> Unit
    ) {
        reporter.reportAuthStarted()

        val spec: OAuthBrowserLoginSpec = defaultLoginSpec(activity, toolbarColor)
        authProvider.login(
            spec,
            object : AuthProvider.Callback<AuthData> {
                override fun onSuccess(result: AuthData) {
                    reporter.reportSucceeded(result)
                    onResult(Result.success(result))
                }

                override fun onFailure(exception: Throwable) {
                    reporter.reportFailed(exception)
                    onResult(Result.error(exception))
                }
            }
        )
    }

    private fun login(refreshToken: String, onResult: (Result<AuthData, Throwable>) -> Unit) {
        // Unlike the browser login, success and failure use the token-specific reporter events.
        reporter.reportAuthStarted()

        val tokenLoginSpec = tokenLoginSpec(refreshToken)
        authProvider.login(
            tokenLoginSpec,
            object : AuthProvider.Callback<AuthData> {
                override fun onSuccess(result: AuthData) {
                    reporter.reportTokenSucceeded(result)
                    onResult(Result.success(result))
                }

                override fun onFailure(exception: Throwable) {
                    reporter.reportTokenFailed(exception)
                    onResult(Result.error(exception))
                }
            }
        )
    }


}
