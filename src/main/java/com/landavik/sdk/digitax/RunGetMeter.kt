/*
 * Reads the meter through taximeterAPI, passing detailed and useCache unchanged.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.Meter

suspend fun DigitaxTaximeter.runGetMeter(detailed: Boolean, useCache: Boolean): Meter {
    return taximeterAPI.getMeter(detailed, useCache)
}
