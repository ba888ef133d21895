/*
 * Builds the refund analytics reporter for a QR code payment type and folds refund failure reasons
 * onto its error events. The factory follows the activation pattern: the UUID becomes a string and
 * two payment labels go into RefundAnalyticsConfiguration, which reaches
 * RefundAnalyticsReporterImpl. reportFailureReason calls only interface methods, so it works with
 * any RefundAnalyticsReporter implementation.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason
import com.torlatro.sdk.meta.AppInfo
import java.util.UUID

/**
 * PayPal yields PaypalQRC and PayPalQRCRefund, and Venmo yields VenmoQRC and VenmoQRCRefund.
 * Klarna throws IllegalArgumentException before anything is built.
 */
internal fun RefundAnalyticsReporter.Companion.create(
    id: UUID,
    qrcPaymentType: QrcPaymentType,
    appInfo: AppInfo,
    analytics: Analytics,
): RefundAnalyticsReporter = RefundAnalyticsReporterImpl(
    id.toString(),
    RefundAnalyticsConfiguration(
        when (qrcPaymentType) {
            QrcPaymentType.PayPal -> "PaypalQRC"
            QrcPaymentType.Venmo -> "VenmoQRC"
            QrcPaymentType.Klarna -> {
                // TODO: Forced exception as Klarna support is not implemented yet.
                throw IllegalArgumentException("RefundAnalyticsReporter doesn't handle Klarna yet")
            }
        },
        when (qrcPaymentType) {
            QrcPaymentType.PayPal -> "PayPalQRCRefund"
            QrcPaymentType.Venmo -> "VenmoQRCRefund"
            QrcPaymentType.Klarna -> {
                // TODO: Forced exception as Klarna support is not implemented yet.
                throw IllegalArgumentException("RefundAnalyticsReporter doesn't handle Klarna yet")
            }
        },
    ),
    appInfo,
    analytics,
)

/**
 * Collapses the eleven listed refund failure reasons onto four error reports. NotAuthorized and
 * NotAuthenticated go to client error, NetworkError goes to network error, and TechnicalError and
 * Failed go to backend error. All the others, such as AmountTooHigh or RefundExpired, go to seller
 * data error.
 */
internal fun RefundAnalyticsReporter.reportFailureReason(reason: RefundFailureReason) {
    when (reason) {
        is RefundFailureReason.NotAuthorized -> reportViewedClientError()
        is RefundFailureReason.NotAuthenticated -> reportViewedClientError()
        is RefundFailureReason.NetworkError -> reportViewedNetworkError()
        is RefundFailureReason.TechnicalError -> reportViewedBackendError()
        is RefundFailureReason.AmountTooHigh -> reportViewedSellerDataError()
        is RefundFailureReason.AlreadyRefunded -> reportViewedSellerDataError()
        is RefundFailureReason.InsufficientFunds -> reportViewedSellerDataError()
        is RefundFailureReason.Failed -> reportViewedBackendError()
        is RefundFailureReason.NotFound -> reportViewedSellerDataError()
        is RefundFailureReason.RefundExpired -> reportViewedSellerDataError()
        is RefundFailureReason.PartialRefundNotSupported -> reportViewedSellerDataError()
    }
}

private const val DOMAIN = "APM"

private const val ACTION_VIEWED_REFUND_INFO = "ViewedRefundInfo"
private const val ACTION_VIEWED_REFUND = "ViewedRefund"
private const val ACTION_CANCELLED_REFUND = "CancelledRefund"
private const val ACTION_VIEWED_SELLER_DATA_ERROR = "ViewedSellerDataError"
private const val ACTION_VIEWED_BACKEND_ERROR = "ViewedBackendError"
private const val ACTION_VIEWED_CLIENT_ERROR = "ViewedClientError"
private const val ACTION_VIEWED_NETWORK_ERROR = "ViewedNetworkError"

private const val KEY_SDK_VERSION = "sdkVersionV2"
private const val KEY_SESSION = "refundSessionId"
