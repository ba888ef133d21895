package com.torlatro.sdk.core.auth

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import org.json.JSONObject

private const val DOMAIN_PAYMENTS = "Payments"

private const val SUB_DOMAIN_AUTHORIZATION = "Authorization"

private const val PAGE_BACKGROUND = "Background"

private const val ACTION_LOGIN_STARTED = "LoginStarted"
private const val ACTION_PERFORMED_LOGIN = "PerformedLogin"
private const val ACTION_VERIFICATION_STARTED = "VerificationStarted"
private const val ACTION_PERFORMED_VERIFICATION = "PerformedVerification"

private const val KEY_SDK_VERSION = "sdkVersionV2"

internal interface AuthAnalyticsReporter {
    fun reportAuthStarted()
    fun reportAuthSuccess()
    fun reportVerifyStarted()
    fun reportVerifySuccess()

    companion object
}

/**
 * Extension on the companion, so callers write AuthAnalyticsReporter.create(analytics) while the
 * implementation type stays hidden.
 */
internal fun AuthAnalyticsReporter.Companion.create(analytics: Analytics): AuthAnalyticsReporter =
    AuthAnalyticsReporterImpl(analytics)

internal class AuthAnalyticsReporterImpl(private val analytics: Analytics) : AuthAnalyticsReporter {
    override fun reportAuthStarted() = dispatch(ACTION_LOGIN_STARTED)
    override fun reportAuthSuccess() = dispatch(ACTION_PERFORMED_LOGIN)
    override fun reportVerifyStarted() = dispatch(ACTION_VERIFICATION_STARTED)
    override fun reportVerifySuccess() = dispatch(ACTION_PERFORMED_VERIFICATION)

    private fun dispatch(action: String) {
        analytics.dispatch(
            Gdp.Event(
                DOMAIN_PAYMENTS, SUB_DOMAIN_AUTHORIZATION, PAGE_BACKGROUND, action,
                JSONObject().put(KEY_SDK_VERSION, "2.24.2")
            )
        )
    }
}
