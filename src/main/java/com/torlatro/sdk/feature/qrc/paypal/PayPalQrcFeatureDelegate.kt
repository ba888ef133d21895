/*
 * Holds only the internal feature identifier string for PayPal QR-code.
 */
package com.torlatro.sdk.feature.qrc.paypal

class PayPalQrcFeatureDelegate {
    internal companion object {
        internal const val ID = "PayPalQRC"
    }
}
