/*
 * Stops the trip through tripService and returns the Meter it gives back.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.Meter

internal suspend fun DigitaxTaximeter.stopTripBody(
): Meter {

    return tripService.stopTrip()
}
