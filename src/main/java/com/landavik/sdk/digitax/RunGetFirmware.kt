/*
 * Reads the firmware version through taximeterAPI, passing useCache unchanged.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.api.digitax.model.DigitaxVersion

suspend fun DigitaxTaximeter.runGetFirmware(useCache: Boolean): DigitaxVersion {
    return taximeterAPI.getFirmware(useCache)
}
