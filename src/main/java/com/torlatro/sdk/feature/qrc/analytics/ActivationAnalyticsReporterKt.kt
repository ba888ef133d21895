/*
 * Builds the activation analytics reporter for a QR code payment type and turns activation failure
 * reasons into action names. The factory turns the session UUID into a string and picks two
 * payment-specific labels for ActivationAnalyticsConfiguration. It then passes that configuration,
 * the app info and the Analytics instance to ActivationAnalyticsReporterImpl. toErrorAction is a
 * plain lookup with no shared state.
 */
@file:JvmName("ActivationAnalyticsReporterKt")

package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.qrc.activation.QrcActivationFailureReason
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.meta.AppInfo
import java.util.UUID

private const val DOMAIN = "APM"

private const val ACTION_CLOSED_ACTIVATION_SCREEN = "ClosedActivationScreen"
private const val ACTION_VIEWED_ACTIVATION_SCREEN = "ViewedActivationScreen"
private const val ACTION_VIEWED_ACTIVATION_DETAILS = "ViewedActivationDetails"
private const val ACTION_STARTED_CAROUSEL_SCROLL = "StartedActivationCarouselScrolling"
private const val ACTION_VIEWED_CAROUSED_LAST_PAGE = "ViewedActivationCarouselLastPage"
private const val ACTION_TOGGLED_ON = "ToggledOn"
private const val ACTION_TOGGLED_OFF = "ToggledOff"
private const val ACTION_CLICKED_ACTIVATE_BUTTON = "ClickedActivateButton"
private const val ACTION_CLICKED_ACTIVATION_PRIVACY_TERMS = "ClickedActivationPrivacyPolicy"
private const val ACTION_CLICKED_ACTIVATION_GENERAL_TERMS = "ClickedActivationGeneralTerms"
private const val ACTION_CLICKED_ACTIVATION_PAYMENTS_TERMS = "ClickedActivationPaymentTerms"
private const val ACTION_CLICKED_ACTIVATION_READ_MORE = "ClickedActivationReadMore"
private const val ACTION_ACTIVATION_COMPLETED = "ViewedActivationCompleted"

private const val ACTION_FEATURE_NOT_ENABLED = "ViewedFeatureNotEnabled"
private const val ACTION_NO_LOCATION_AVAILABLE = "ViewedNoLocationAvailable"
private const val ACTION_NETWORK_ERROR = "ViewedNetworkError"
private const val ACTION_SELLER_DATA_ERROR = "ViewedSellerDataError"
private const val ACTION_NO_NETWORK_CONNECTION = "ViewedNoNetworkConnection"
private const val ACTION_CLIENT_ERROR = "ViewedClientError"
private const val ACTION_BACKEND = "ViewedBackendError"

private const val KEY_SDK_VERSION = "sdkVersionV2"
private const val KEY_SESSION = "activationSessionId"

/**
 * Both when blocks switch on the same type, so PayPal yields the pair PaypalQRC and
 * PayPalQRCActivation, and Venmo yields VenmoQRC and VenmoQRCActivation. Klarna throws
 * IllegalArgumentException in the first block, before any configuration or reporter is built, so
 * callers must not pass it.
 */
internal fun ActivationAnalyticsReporter.Companion.create(
    id: UUID,
    qrcPaymentType: QrcPaymentType,
    appInfo: AppInfo,
    analytics: Analytics,
): ActivationAnalyticsReporter = ActivationAnalyticsReporterImpl(
    id.toString(),
    ActivationAnalyticsConfiguration(
        when (qrcPaymentType) {
            QrcPaymentType.PayPal -> "PaypalQRC"
            QrcPaymentType.Venmo -> "VenmoQRC"
            QrcPaymentType.Klarna -> {
                // TODO: Forced exception as Klarna support is not implemented yet.
                throw IllegalArgumentException("ActivationAnalyticsReporter doesn't handle Klarna yet")
            }
        },
        when (qrcPaymentType) {
            // The second label differs from the first by its Activation suffix and, for PayPal, by
            // the capital P.
            QrcPaymentType.PayPal -> "PayPalQRCActivation"
            QrcPaymentType.Venmo -> "VenmoQRCActivation"
            QrcPaymentType.Klarna -> {
                // TODO: Forced exception as Klarna support is not implemented yet.
                throw IllegalArgumentException("ActivationAnalyticsReporter doesn't handle Klarna yet")
            }
        },
    ),
    appInfo,
    analytics,
)

/**
 * Maps each activation failure reason to the action name recorded for it. The when is an
 * expression with no else branch, so a new reason subtype fails to compile until it is mapped
 * here. Names do not always mirror the subtype: TechnicalError becomes ViewedSellerDataError and
 * NotAuthenticated becomes ViewedClientError.
 */
internal fun QrcActivationFailureReason.toErrorAction(): String =
    when (this) {
        is QrcActivationFailureReason.TechnicalError -> ACTION_SELLER_DATA_ERROR
        is QrcActivationFailureReason.NotAuthenticated -> ACTION_CLIENT_ERROR
        is QrcActivationFailureReason.NetworkError -> ACTION_NETWORK_ERROR
        is QrcActivationFailureReason.BackendError -> ACTION_BACKEND
        is QrcActivationFailureReason.FeatureNotEnabled -> ACTION_FEATURE_NOT_ENABLED
        is QrcActivationFailureReason.LocationFetchFailed -> ACTION_NO_LOCATION_AVAILABLE
    }
