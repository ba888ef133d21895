package com.landavik.digitax.core.api.digitax.model

import com.landavik.digitax.core.model.TaximeterLights

/**
 * First byte flags which lights are given, second byte flags which of them are switched on.
 */
internal fun TaximeterLights.toByteArray(): ByteArray {
    // First byte: a light's bit is set when that light is given (non-null), whether on or off.
    var bitFlags = 0
    if (this.roofLight != null) {
        bitFlags += LightFlag.RoofLight.toInt()
    }
    if (this.extraRoofLight != null) {
        bitFlags += LightFlag.Light4.toInt()
    }

    // Second byte: a bit is set only when the light is true; null and false both leave it clear.
    var bitFlagsBeforeCommandFlag = 0
    if (roofLight == true) {
        bitFlagsBeforeCommandFlag += LightFlag.RoofLight.toInt()
    }
    if (extraRoofLight == true) {
        bitFlagsBeforeCommandFlag += LightFlag.Light4.toInt()
    }

    return byteArrayOf(
        bitFlags.toByte(),
        bitFlagsBeforeCommandFlag.toByte()
    )
}
