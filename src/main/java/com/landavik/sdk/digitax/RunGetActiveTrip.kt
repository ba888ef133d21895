package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.ActiveTrip

/**
 * Get the currently active trip state.
 */
suspend fun DigitaxTaximeter.runGetActiveTrip(): ActiveTrip? {
    // The result is nullable, so callers must handle a null from tripService.
    return tripService.getActiveTrip()
}
