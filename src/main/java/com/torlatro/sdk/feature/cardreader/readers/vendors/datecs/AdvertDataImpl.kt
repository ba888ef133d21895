/*
 * Decodes the first manufacturer-data byte: its low five bits select the colour and bits 5 and 6
 * the power state. Example: 0x21 gives colour 0x01, Black, and power (0x21 shr 5) and 3 = 1,
 * PowerOn. An empty array falls back to 0x7F for colour, which maps to Unknown, and to 0 for
 * power, which maps to PowerOff.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor

internal class AdvertDataImpl(data: ByteArray) : AdvertData {
    private val _color: Int = data.getOrNull(0)?.toInt() ?: 0x7F
    private val _powerState: Int = (data.getOrNull(0)?.toInt() ?: 0) shr 5 and 0x03
    override fun getColor(): ReaderColor {
        return when (_color and 0x1F) {
            0x00 -> ReaderColor.White
            0x01 -> ReaderColor.Black
            0x02 -> ReaderColor.Ocean
            else -> ReaderColor.Unknown
        }
    }

    override fun getPowerState(): ReaderPowerState {
        return when(_powerState) {
            0x00 -> ReaderPowerState.PowerOff
            0x01 -> ReaderPowerState.PowerOn
            0x02 -> ReaderPowerState.PowerOff
            else -> ReaderPowerState.PowerOff
        }
    }

}
