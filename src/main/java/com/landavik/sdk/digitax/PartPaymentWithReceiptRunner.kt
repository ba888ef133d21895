/*
 * Forwards a part payment, its amount and the stop-after-payment flag to the trip service, then
 * suspends until the service yields a PaymentReceipt and hands it straight back.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.Payment
import com.landavik.digitax.core.model.PaymentReceipt
import com.landavik.digitax.core.model.Price

private class PartPaymentWithReceiptRunner(
    private val taximeter: DigitaxTaximeter,
    private val payment: Payment,
    private val amountPrice: Price,
    private val stopTaximeterAfterPayment: Boolean
) {
    suspend fun run(): PaymentReceipt {
        return taximeter.tripService.partPaymentWithReceipt(payment, amountPrice, stopTaximeterAfterPayment)
    }
}
