/*
 * Serializable non-payment request; the MagSwipe variant asks for a card swipe with text to
 * display.
 */
package com.obdatra.sdk.hips.common.model

import java.io.Serializable

sealed class HipsNonPaymentRequest : Serializable {
    data class MagSwipe(val displayText: String) : HipsNonPaymentRequest()
}
