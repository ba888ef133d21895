/*
 * Builds the herd reporter for a QR code payment type and turns transaction failure reasons into
 * short codes. create picks a lowercase payment identifier and passes it, the Analytics instance
 * and the platform clock to HerdAnalyticsReporterImpl.
 */
@file:JvmName("HerdAnalyticsReporterKt")

package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.meta.Platform

internal fun HerdAnalyticsReporter.Companion.create(
    type: QrcPaymentType,
    analytics: Analytics
): HerdAnalyticsReporter {
    // PayPal gives paypalqrc and Venmo gives venmoqrc. Klarna throws IllegalArgumentException
    // before the reporter is created.
    return HerdAnalyticsReporterImpl(
        when (type) {
            is QrcPaymentType.PayPal -> "paypalqrc"
            is QrcPaymentType.Venmo -> "venmoqrc"
            is QrcPaymentType.Klarna -> {
                // TODO: Forced exception as Klarna support is not implemented yet.
                throw IllegalArgumentException("HerdAnalyticsReporterImpl doesn't handle Klarna yet")
            }
        },
        analytics,
        Platform.clock
    )
}

/**
 * This exhaustive expression has no else branch, so adding a failure subtype breaks compilation
 * until it is mapped. Some codes rename the reason: TechnicalError becomes paymentFailed,
 * ActivationNotCompleted becomes onboardingNotCompleted and ProductWithoutDescription becomes
 * missingProductName.
 */
internal fun QrcTransactionFailureReason.toDescription(): String =
    when (this) {
        is QrcTransactionFailureReason.Timeout -> "timeout"
        is QrcTransactionFailureReason.CancelledByMerchant -> "paymentCancelledByMerchant"
        is QrcTransactionFailureReason.CancelledByBuyer -> "paymentCancelledByBuyer"
        is QrcTransactionFailureReason.SellerDataError -> "sellerData"
        is QrcTransactionFailureReason.BelowMinimum -> "belowMinimum"
        is QrcTransactionFailureReason.AboveMaximum -> "aboveMaximum"
        is QrcTransactionFailureReason.LocationFetchFailed -> "locationFailed"
        is QrcTransactionFailureReason.TechnicalError -> "paymentFailed"
        is QrcTransactionFailureReason.NotAuthenticated -> "notAuthenticated"
        is QrcTransactionFailureReason.NetworkError -> "networkError"
        is QrcTransactionFailureReason.BackendError -> "backendError"
        is QrcTransactionFailureReason.FeatureNotEnabled -> "featureNotEnabled"
        is QrcTransactionFailureReason.ActivationNotCompleted -> "onboardingNotCompleted"
        is QrcTransactionFailureReason.ProductWithoutDescription -> "missingProductName"
    }
