/*
 * Collects the PayPal string resource IDs that the shared failure screen shows for each failure
 * case into one internal instance. The JvmName gives the Java facade class the name
 * PayPalFailedFragmentKt; without it, a file with this name would compile to
 * PayPalFailedFragmentKtKt.
 */
@file:JvmName("PayPalFailedFragmentKt")

package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragmentResources

/**
 * Created once when the facade class loads and shared by every PayPalFailedFragment. Most cases
 * pair a title with a body, but location fetching has only a title, cancelled has a body specific
 * to the customer, and no internet has a subtitle. Only IDs are stored here, and the text is
 * looked up from them later.
 */
internal val payPalFailedFragmentResources = FailedFragmentResources(
    cancelledTitle = R.string.paypal_qrc_payment_failed_cancelled_title,
    cancelledByCustomerBody = R.string.paypal_qrc_payment_failed_cancelled_by_customer_body,

    noInternetConnectionTitle = R.string.paypal_qrc_payment_failed_no_internet_connection_title,
    noInternetConnectionSubTitle = R.string.paypal_qrc_payment_failed_no_internet_connection_subtitle,

    productWithoutDescriptionTitle = R.string.paypal_qrc_payment_failed_product_without_description_title,
    productWithoutDescriptionBody = R.string.paypal_qrc_payment_failed_product_without_description_body,

    previouslyTimeoutTitle = R.string.paypal_qrc_payment_failed_previously_timeout_title,
    previouslyTimeoutBody = R.string.paypal_qrc_payment_failed_previously_timeout_body,

    locationFetchingTitle = R.string.paypal_qrc_payment_failed_location_fetching_title,

    technicalErrorTitle = R.string.paypal_qrc_payment_failed_technical_error_title,
    technicalErrorBody = R.string.paypal_qrc_payment_failed_technical_error_body,

    onboardingNotCompletedTitle = R.string.paypal_qrc_payment_failed_onboarding_not_completed_title,
    onboardingNotCompletedBody = R.string.paypal_qrc_payment_failed_onboarding_not_completed_body,

    dismissButton = R.string.paypal_qrc_payment_failed_dismiss_btn
)
