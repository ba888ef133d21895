/*
 * Supplies the two learn-more texts; the empty companion exists so a create extension can hang off
 * it.
 */
package com.torlatro.sdk.feature.qrc.paypal.payment

internal interface PayPalQrcPaymentInfoProvider {
    val learnMoreBody: String
    val learnMoreFooter: String

    companion object
}
