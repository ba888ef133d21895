/*
 * Packs the lights into two bytes: the first holds the LightFlag of each non-null light, and the
 * second holds the flag of each light that is true. So roofLight false sets its flag only in the
 * first byte.
 */
package com.landavik.digitax.core.api.digitax.model

import com.landavik.digitax.core.model.TaximeterLights

fun TaximeterLights.toByteArray(): ByteArray {
    var enabled = 0
    var enable = 0
    if (roofLight != null) {
        enabled += LightFlag.RoofLight.toInt()
    }
    if (extraRoofLight != null) {
        enabled += LightFlag.Light4.toInt()
    }
    if (roofLight == true) {
        enable += LightFlag.RoofLight.toInt()
    }
    if (extraRoofLight == true) {
        enable += LightFlag.Light4.toInt()
    }

    return byteArrayOf(
        enabled.toByte(),
        enable.toByte(),
    )
}
