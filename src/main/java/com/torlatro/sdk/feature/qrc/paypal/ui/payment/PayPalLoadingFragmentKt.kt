/*
 * Holds the three PayPal string IDs the shared loading screen uses. JvmName keeps the facade class
 * from being named PayPalLoadingFragmentKtKt.
 */
@file:JvmName("PayPalLoadingFragmentKt")

package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.payment.LoadingFragmentResources

internal val payPalLoadingFragmentResources = LoadingFragmentResources(
    titleInProgressResId = R.string.paypal_qrc_payment_in_progress,
    titleExpirationResId = R.string.paypal_qrc_payment_please_wait,
    checkboxMessageResId = R.string.paypal_qrc_payment_scanned
)
