package com.landavik.sdk.digitax

/**
 * Fetches the current time from the taximeter.
 *
 * @return The current time as text.
 */
suspend fun DigitaxTaximeter.getTime(): String? {
    // toString() always yields a non-null String, so callers never receive null here.
    return taximeterAPI.getTime().toString()
}
