/*
 * Title resource for the PayPal activation container; JvmName fixes the class name Java callers
 * see.
 */
@file:JvmName("PayPalQrcActivationContainerKt")

package com.torlatro.sdk.feature.qrc.paypal.ui.activation

import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationContainerResources

internal val payPalQrcActivationResources = ActivationContainerResources(
    title = R.string.paypal_qrc_payment_method_name
)
