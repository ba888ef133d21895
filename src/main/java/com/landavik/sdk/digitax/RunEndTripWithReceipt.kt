package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.Payment
import com.landavik.digitax.core.model.PaymentReceipt

/**
 * End the active trip and return a [PaymentReceipt].
 */
suspend fun DigitaxTaximeter.runEndTripWithReceipt(payment: Payment): PaymentReceipt {
    // Differs from runEndTrip by calling endTripWithReceipt and returning a PaymentReceipt.
    return tripService.endTripWithReceipt(payment)
}
