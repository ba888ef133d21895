/*
 * Two appearances, PayPal and Venmo; the activation intent builder picks its flow from them.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui

public enum class PayPalQrcType {
    PayPal,
    Venmo
}
