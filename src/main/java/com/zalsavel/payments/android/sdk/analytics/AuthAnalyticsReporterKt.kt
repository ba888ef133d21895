package com.zalsavel.payments.android.sdk.analytics

import com.zalsavel.payments.android.analytics.Analytics

private const val DOMAIN_PAYMENTS = "Payments"

private const val SUB_DOMAIN_AUTHORIZATION = "Authorization"

private const val PAGE_BACKGROUND = "Background"

private const val ACTION_LOGIN_STARTED = "LoginStarted"
private const val ACTION_PERFORMED_LOGIN = "PerformedLogin"
private const val ACTION_VERIFICATION_STARTED = "VerificationStarted"
private const val ACTION_PERFORMED_VERIFICATION = "PerformedVerification"

private const val KEY_SDK_VERSION = "sdkVersionV2"

/**
 * Extension on the companion, so callers write AuthAnalyticsReporter.create(analytics) while the
 * implementation type stays hidden.
 */
fun AuthAnalyticsReporter.Companion.create(analytics: Analytics): AuthAnalyticsReporter =
    AuthAnalyticsReporterImpl(analytics)
