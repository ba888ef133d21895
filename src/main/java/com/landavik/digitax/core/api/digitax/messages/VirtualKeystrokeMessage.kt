/*
 * Holds a virtual keystroke message under command code VK: a key type, an activation result flag,
 * and a date and time made of one-byte minute, hour, month, day and seconds fields, a two-byte
 * year and a daylight saving flag, each width set by @Options.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt8

class VirtualKeystrokeMessage(
    @Options(bytes = 1) val keyType: UInt8,
    @Options(bytes = 1) val activationResult: Boolean,
    @Options(bytes = 1) val minute: UInt8,
    @Options(bytes = 1) val hour: UInt8,
    @Options(bytes = 1) val month: UInt8,
    @Options(bytes = 1) val day: UInt8,
    @Options(bytes = 2) val year: UInt16,
    @Options(bytes = 1) val daylightSavingTime: Boolean,
    @Options(bytes = 1) val seconds: UInt8
) : TaximeterMessageData(COMMAND) {
    companion object {
        const val COMMAND = "VK"
    }
}
