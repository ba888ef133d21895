/*
 * Same three extra members as the activation variant, layered on the general QR info contract.
 */
package com.torlatro.sdk.feature.qrc.paypal.activation

import com.torlatro.sdk.feature.qrc.ui.activation.QrcInfoProvider

internal interface PayPalQrcInfoProvider : QrcInfoProvider {

    val activationCarouselText1: Int
    val activationCarouselText4: Int
    val detailsBody: String

    companion object
}
