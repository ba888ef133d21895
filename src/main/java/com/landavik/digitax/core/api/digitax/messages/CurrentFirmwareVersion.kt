/*
 * Describes the device firmware: name, country version and compile date as text fields, plus a
 * firmware CRC and the high and middle parts of the base address as two-byte values. The annotated
 * byte counts total 54.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt16

/**
 * CommandZW
 */
class CurrentFirmwareVersion(
    @Options(bytes = 26) val deviceName: String,
    @Options(bytes = 6) val countryVersion: String,
    @Options(bytes = 18) val compileDate: String,
    @Options(bytes = 2) val firmwareCrc: UInt16,
    @Options(bytes = 2) val firmwareBaseAddressHighMid: UInt16
) : TaximeterMessageData(COMMAND) {
    companion object {
        const val COMMAND = "ZW"
    }
}
