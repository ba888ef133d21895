/*
 * Adds two carousel string resource IDs and a resolved details body to the QR activation info
 * contract.
 */
package com.torlatro.sdk.feature.qrc.paypal.activation

import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationInfoProvider

internal interface PayPalQrcActivationInfoProvider : QrcActivationInfoProvider {

    val activationCarouselText1: Int
    val activationCarouselText4: Int
    val detailsBody: String

    companion object
}
