package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.TaximeterStatusRecord

/**
 * Fetches the current taximeter status record.
 *
 * @param useCache Whether a cached value may be used.
 * @return The taximeter status record.
 */
suspend fun DigitaxTaximeter.getTaximeterStatusRecord(useCache: Boolean): TaximeterStatusRecord? {
    // Passes useCache through unchanged; a null record reaches the caller as is.
    return taximeterAPI.getTaximeterStatusRecord(useCache)
}
