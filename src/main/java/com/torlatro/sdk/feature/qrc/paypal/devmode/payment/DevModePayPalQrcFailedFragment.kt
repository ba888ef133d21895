/*
 * Dev-mode failure screen for PayPal QR code payments, reusing the generic dev-mode failed
 * fragment with PayPal resources.
 */
package com.torlatro.sdk.feature.qrc.paypal.devmode.payment

import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcFailedFragment
import com.torlatro.sdk.feature.qrc.paypal.ui.payment.payPalFailedFragmentResources
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragmentResources

internal class DevModePayPalQrcFailedFragment : DevModeQrcFailedFragment() {

    /**
     * The only override in this class; everything else is inherited unchanged.
     */
    override val fragmentResources: FailedFragmentResources = payPalFailedFragmentResources
}
