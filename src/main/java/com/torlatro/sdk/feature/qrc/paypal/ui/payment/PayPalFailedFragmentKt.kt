@file:JvmName("PayPalFailedFragmentKt")

package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragmentResources

/**
 * Built once at top level and shared by every fragment instance. Location fetching has a title but
 * no subtitle. The not-supported case uses the product-without-description strings.
 */
internal val payPalFailedFragmentResources = FailedFragmentResources(
    titleCancelledResId = R.string.paypal_qrc_payment_failed_cancelled_title,
    subtitleCancelledResId = R.string.paypal_qrc_payment_failed_cancelled_by_customer_body,

    titleNoInternetResId = R.string.paypal_qrc_payment_failed_no_internet_connection_title,
    subtitleNoInternetResId = R.string.paypal_qrc_payment_failed_no_internet_connection_subtitle,

    titleNotSupportedResId = R.string.paypal_qrc_payment_failed_product_without_description_title,
    subtitleNotSupportedResId = R.string.paypal_qrc_payment_failed_product_without_description_body,

    titleTimeoutResId = R.string.paypal_qrc_payment_failed_previously_timeout_title,
    subtitleTimeoutResId = R.string.paypal_qrc_payment_failed_previously_timeout_body,

    titleLocationFetchingResId = R.string.paypal_qrc_payment_failed_location_fetching_title,

    titleUnknownErrorResId = R.string.paypal_qrc_payment_failed_technical_error_title,
    subtitleUnknownErrorResId = R.string.paypal_qrc_payment_failed_technical_error_body,

    titleOnboardingNotCompletedResId = R.string.paypal_qrc_payment_failed_onboarding_not_completed_title,
    subtitleOnboardingNotCompletedResId = R.string.paypal_qrc_payment_failed_onboarding_not_completed_body,

    closeButtonResId = R.string.paypal_qrc_payment_failed_dismiss_btn
)
