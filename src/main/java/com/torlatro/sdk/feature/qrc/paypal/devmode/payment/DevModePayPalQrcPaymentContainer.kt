/*
 * Dev-mode PayPal QR code payment container whose only change from the generic container is which
 * payment fragment it builds.
 */
package com.torlatro.sdk.feature.qrc.paypal.devmode.payment

import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentContainer
import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentFragment

internal class DevModePayPalQrcPaymentContainer : DevModeQrcPaymentContainer() {

    override fun onCreatePaymentFragment(): DevModeQrcPaymentFragment =
        DevModePayPalQrcPaymentFragment()
}
