/*
 * Factory extensions on the reporter interfaces' companions. The transaction reporter takes the id
 * as text and a configuration chosen by payment type. The adapter just wraps a transaction
 * reporter and a herd reporter.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.meta.AppInfo
import java.util.UUID

/**
 * For Klarna this throws IllegalArgumentException, like the other reporters.
 */
internal fun TransactionAnalyticsReporter.Companion.create(
    trxId: UUID,
    paymentType: QrcPaymentType,
    appInfo: AppInfo,
    analytics: Analytics,
): TransactionAnalyticsReporter = TransactionAnalyticsReporterImpl(
    trxId.toString(),
    when (paymentType) {
        QrcPaymentType.PayPal -> TransactionAnalyticsConfiguration("PaypalQRC", "PayPalQRCPayment")
        QrcPaymentType.Venmo -> TransactionAnalyticsConfiguration("VenmoQRC", "VenmoQRCPayment")
        // With no else branch, this when must cover every payment type, so a new type needs a
        // branch here.
        QrcPaymentType.Klarna -> throw IllegalArgumentException("TransactionAnalyticsReporter doesn't handle Klarna yet")
    },
    appInfo,
    analytics,
)

internal fun TransactionAnalyticsAdapter.Companion.create(
    transaction: TransactionAnalyticsReporter,
    herd: HerdAnalyticsReporter,
): TransactionAnalyticsAdapter = TransactionAnalyticsAdapterImpl(transaction, herd)
