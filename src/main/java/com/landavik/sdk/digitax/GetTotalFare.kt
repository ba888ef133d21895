package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.Price

/**
 * Fetches the total fare from the taximeter.
 *
 * @return The total fare value.
 */
suspend fun DigitaxTaximeter.getTotalFare(): Price? {
    // Returns the API's price unchanged; null passes through to the caller.
    return taximeterAPI.getTotalFare()
}
