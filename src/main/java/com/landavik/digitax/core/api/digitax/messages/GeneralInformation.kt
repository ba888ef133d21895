/*
 * Holds the decoded fields of the SG general-information reply: vehicle and driver IDs, meter
 * status, firmware and hardware versions, K constant and tariffs CRC. Constructor parameters carry
 * @Options byte widths in declaration order, and Unit parameters stand for reserved bytes that are
 * never stored. After construction, a DigitaxVersion built from the five-byte country string
 * supplies firmware and firmwareRaw.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.DigitaxFirmware
import com.landavik.digitax.core.api.digitax.model.DigitaxVersion
import com.landavik.digitax.core.api.digitax.model.MeterState
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.UInt8

class GeneralInformation(
    @Options(bytes = 10) val vehicleID: String,
    @Options(bytes = 4) val driverID: UInt32,
    @Options(bytes = 1) val meterStatus: MeterState,
    @Options(bytes = 1) _skip1: Unit, // skip 1 byte
    @Options(bytes = 1) val releaseNumber: UInt8,
    @Options(bytes = 1) val taximeterFamilyID: UInt8,
    @Options(bytes = 1) val firmwareCoreVersion: UInt8,
    @Options(bytes = 2) val firmwareCustomCodes: UInt16,
    @Options(bytes = 1) val firmwareVersionNumber: UInt8,
    @Options(bytes = 1) val firmwareSubVersionNumber: UInt8,
    @Options(bytes = 1) val hardwareVersion: HardwareVersion,
    @Options(bytes = 6) _skip2: Unit, // skip 6 bytes
    @Options(bytes = 5) val firmwareCountryName: String,
    @Options(bytes = 17) val firmwareDate: String,
    @Options(bytes = 1) val dataFlashDamaged: Boolean,
    @Options(bytes = 4) _skip3: Unit, // skip 4 bytes
    @Options(bytes = 4) val taximeterKConstant: UInt32,
    @Options(bytes = 1) val moneyDecimalDigits: MoneyDecimalDigits,
    @Options(bytes = 1) longBufferFlags: Unit,
    @Options(bytes = 1) booleanFlags: UInt8,
    @Options(bytes = 2) val tariffsCRC: UInt16,
    @Options(bytes = 3) val meterSerialDate: UInt32,
    @Options(bytes = 1) _skip5: Unit, // skip 1 byte
    @Options(bytes = 1) val MESQuantity: UInt8,
    @Options(bytes = 1) val MESSize: UInt8,
    @Options(bytes = 26) val firmwareName: String
) : TaximeterMessageData("SG") {

    companion object {
        /**
         * This repeats the literal handed to TaximeterMessageData above, and the two are separate,
         * so a change must touch both.
         */
        const val COMMAND = "SG"
    }

    /**
     * Initializers run top to bottom, so version must stay above firmware and firmwareRaw, which
     * read it.
     */
    val version = DigitaxVersion(firmwareCountryName)
    val firmware: DigitaxFirmware = version.firmware
    val firmwareRaw: String = version.name

    /**
     * Reserved bytes and unstored flags are left out, and the derived firmware fields are
     * appended.
     */
    override fun toString(): String {
        return "GeneralInformation(vehicleID='$vehicleID', driverID=$driverID, meterStatus=$meterStatus" +
            ", releaseNumber=$releaseNumber, taximeterFamilyID=$taximeterFamilyID" +
            ", firmwareCoreVersion=$firmwareCoreVersion, firmwareCustomCodes=$firmwareCustomCodes" +
            ", firmwareVersionNumber=$firmwareVersionNumber, firmwareSubVersionNumber=$firmwareSubVersionNumber" +
            ", hardwareVersion=$hardwareVersion, firmwareCountryName='$firmwareCountryName'" +
            ", firmwareDate='$firmwareDate', dataFlashDamaged=$dataFlashDamaged" +
            ", taximeterKConstant=$taximeterKConstant, moneyDecimalDigits=$moneyDecimalDigits" +
            ", tariffsCRC=$tariffsCRC, meterSerialDate=$meterSerialDate, MESQuantity=$MESQuantity" +
            ", MESSize=$MESSize, firmwareName='$firmwareName', firmware=$firmware, firmwareRaw='$firmwareRaw')"
    }

}
