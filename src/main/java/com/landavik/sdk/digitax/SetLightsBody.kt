/*
 * Hands the requested lights unchanged to vehicleService, which does the work.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.TaximeterLights

internal suspend fun DigitaxTaximeter.setLightsBody(
    lights: TaximeterLights,
) {

    vehicleService.setLights(lights)
}
