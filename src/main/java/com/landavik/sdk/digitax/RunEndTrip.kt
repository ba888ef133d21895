package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.EndedTrip
import com.landavik.digitax.core.model.Payment

/**
 * End the active trip and return an [EndedTrip].
 */
suspend fun DigitaxTaximeter.runEndTrip(payment: Payment): EndedTrip {
    // Returns an EndedTrip rather than a receipt; see runEndTripWithReceipt.
    return tripService.endTrip(payment)
}
