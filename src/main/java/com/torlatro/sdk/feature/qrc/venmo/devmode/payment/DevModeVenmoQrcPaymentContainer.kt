/*
 * Venmo variant of the dev-mode QRC payment container that differs from its base only in the
 * payment fragment it creates.
 */
package com.torlatro.sdk.feature.qrc.venmo.devmode.payment

import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentContainer
import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentFragment

internal class DevModeVenmoQrcPaymentContainer : DevModeQrcPaymentContainer() {
    /**
     * Returns a new fragment on each call.
     */
    override fun onCreatePaymentFragment(): DevModeQrcPaymentFragment = DevModeVenmoQrcPaymentFragment()
}
