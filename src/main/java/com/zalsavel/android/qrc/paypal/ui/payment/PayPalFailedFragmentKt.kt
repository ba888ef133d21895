/*
 * Declares the string resources the shared failed-payment screen shows for this flow, one title
 * and text per failure case plus the dismiss button label. The set is built once at top level and
 * handed to PayPalFailedFragment as its fragmentResources.
 */
package com.zalsavel.android.qrc.paypal.ui.payment

import com.zalsavel.android.qrc.paypal.sdk.R
import com.zalsavel.android.qrc.ui.payment.FailedFragmentResources

/**
 * The cancellation case pairs the generic title parameter with cancelledByCustomerBody, and the
 * no-internet case takes a subtitle instead of a body. Location fetching is the only case given a
 * title without any body text.
 */
val payPalFailedFragmentResources = FailedFragmentResources(
    title = R.string.paypal_qrc_payment_failed_cancelled_title,
    cancelledByCustomerBody = R.string.paypal_qrc_payment_failed_cancelled_by_customer_body,
    noInternetConnectionTitle = R.string.paypal_qrc_payment_failed_no_internet_connection_title,
    noInternetConnectionSubtitle = R.string.paypal_qrc_payment_failed_no_internet_connection_subtitle,
    productsWithoutDescriptionTitle = R.string.paypal_qrc_payment_failed_product_without_description_title,
    productsWithoutDescriptionBody = R.string.paypal_qrc_payment_failed_product_without_description_body,
    previouslyTimeoutedTitle = R.string.paypal_qrc_payment_failed_previously_timeout_title,
    previouslyTimeoutedBody = R.string.paypal_qrc_payment_failed_previously_timeout_body,
    locationFetchingFailedTitle = R.string.paypal_qrc_payment_failed_location_fetching_title,
    technicalErrorTitle = R.string.paypal_qrc_payment_failed_technical_error_title,
    technicalErrorBody = R.string.paypal_qrc_payment_failed_technical_error_body,
    onboardingNotCompletedTitle = R.string.paypal_qrc_payment_failed_onboarding_not_completed_title,
    onboardingNotCompletedBody = R.string.paypal_qrc_payment_failed_onboarding_not_completed_body,
    dismissButton = R.string.paypal_qrc_payment_failed_dismiss_btn
)
