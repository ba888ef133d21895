/*
 * Starts a trip by passing the tariff and initial price to tripService.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.ActiveTrip
import com.landavik.digitax.core.model.Price
import com.landavik.digitax.core.model.Tariff

internal suspend fun DigitaxTaximeter.startTripBody(
    tariff: Tariff,
    initialPrice: Price,
): ActiveTrip {

    // Returns the ActiveTrip from tripService as is, without wrapping it.
    return tripService.startTrip(
        tariff,
        initialPrice,
    )
}
