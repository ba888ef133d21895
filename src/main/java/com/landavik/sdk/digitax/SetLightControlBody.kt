/*
 * Forwards the given lights-control setting unchanged to taximeterAPI, adding no checks.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.LightsControl

internal suspend fun DigitaxTaximeter.setLightControlBody(
    lightControl: LightsControl,
) {

    taximeterAPI.setLightControl(lightControl)
}
