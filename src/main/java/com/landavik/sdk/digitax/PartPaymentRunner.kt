/*
 * Forwards one part payment, its amount and the stop-after-payment flag unchanged to the trip
 * service as a single suspending call.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.Payment
import com.landavik.digitax.core.model.Price

private class PartPaymentRunner(
    private val taximeter: DigitaxTaximeter,
    private val payment: Payment,
    private val amountPrice: Price,
    private val stopTaximeterAfterPayment: Boolean
) {
    suspend fun run() {
        taximeter.tripService.partPayment(payment, amountPrice, stopTaximeterAfterPayment)
    }
}
