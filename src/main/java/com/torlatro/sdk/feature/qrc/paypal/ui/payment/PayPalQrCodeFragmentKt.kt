/*
 * Holds the PayPal QR code screen resources, built only from the paypal_qrc_payment_ready string
 * resource.
 */
@file:JvmName("PayPalQrCodeFragmentKt")

package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragmentResources

@OptIn(ExperimentalMode::class)
internal val payPalQrCodeFragmentResources = QrCodeFragmentResources(R.string.paypal_qrc_payment_ready)
