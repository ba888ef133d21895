/*
 * Builds the payment info screen's analytics reporter for a QR code payment type. The session UUID
 * becomes a string and two payment-specific labels go into PaymentInfoAnalyticsConfiguration. That
 * configuration is passed with the app info and the Analytics instance to
 * PaymentInfoAnalyticsReporterImpl.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.meta.AppInfo
import java.util.UUID

private const val DOMAIN = "APM"

private const val ACTION_CLICKED_ACTIVATION_PRIVACY_TERMS = "ClickedInfoScreenPrivacyPolicy"
private const val ACTION_CLICKED_ACTIVATION_GENERAL_TERMS = "ClickedInfoScreenGeneralTerms"
private const val ACTION_CLICKED_ACTIVATION_PAYMENTS_TERMS = "ClickedInfoScreenPaymentTerms"
private const val ACTION_CLICKED_ACTIVATION_READ_MORE = "ClickedInfoScreenReadMore"

private const val KEY_SDK_VERSION = "sdkVersionV2"
private const val KEY_SESSION = "paymentSessionId"

/**
 * PayPal yields PaypalQRC and PayPalQRC, and Venmo yields VenmoQRC twice. Unlike the activation
 * and refund factories, the second label has no flow suffix. Klarna throws
 * IllegalArgumentException.
 */
internal fun PaymentInfoAnalyticsReporter.Companion.create(
    id: UUID,
    qrcPaymentType: QrcPaymentType,
    appInfo: AppInfo,
    analytics: Analytics,
): PaymentInfoAnalyticsReporter = PaymentInfoAnalyticsReporterImpl(
    id.toString(),
    PaymentInfoAnalyticsConfiguration(
        when (qrcPaymentType) {
            QrcPaymentType.PayPal -> "PaypalQRC"
            QrcPaymentType.Venmo -> "VenmoQRC"
            QrcPaymentType.Klarna -> {
                // TODO: Forced exception as Klarna support is not implemented yet.
                throw IllegalArgumentException("PaymentInfoAnalyticsReporter doesn't handle Klarna yet")
            }
        },
        when (qrcPaymentType) {
            QrcPaymentType.PayPal -> "PayPalQRC"
            QrcPaymentType.Venmo -> "VenmoQRC"
            QrcPaymentType.Klarna -> {
                // TODO: Forced exception as Klarna support is not implemented yet.
                throw IllegalArgumentException("PaymentInfoAnalyticsReporter doesn't handle Klarna yet")
            }
        },
    ),
    appInfo,
    analytics,
)
