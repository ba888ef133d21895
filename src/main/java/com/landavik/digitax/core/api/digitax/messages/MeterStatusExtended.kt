/*
 * Decodes the "SB" extended status message, whose amounts arrive as 8-character strings, and maps
 * it to a Meter. The status, counting-mode and sensor bytes become enums. tariffMap remaps the
 * tariff flag based on the decoded status, and toMeter combines the results with the caller's
 * decimal digits.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.CountingMode
import com.landavik.digitax.core.api.digitax.model.MeterSensor
import com.landavik.digitax.core.api.digitax.model.MeterState
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt8
import com.landavik.digitax.core.api.digitax.model.UIntString
import com.landavik.digitax.core.api.digitax.model.createPrice
import com.landavik.digitax.core.api.digitax.toDigitaxTariff
import com.landavik.digitax.core.model.Meter

// 1+1+1+1+8+8+8=28
class MeterStatusExtended(
    @Options(1) status: UIntString,
    @Options(1) countingMode: UIntString,
    @Options(1) meterSensor: UIntString,
    @Options(1) val tariffName: UInt8,
    @Options(8) fareAmount: UIntString,
    @Options(8) val extraAmount: UIntString,
    @Options(8) val tipAmount: UIntString,
) : TaximeterMessageData(COMMAND) {

    val status: MeterState = MeterState.parse(status.toByte())
    val countingMode: CountingMode = CountingMode.fromByte(countingMode.toByte())
    val alarmSensor = MeterSensor.fromByte(meterSensor.toByte())
    /**
     * Property initializers run top to bottom, so this.status here is already the decoded
     * MeterState, not the raw constructor argument.
     */
    var tariffValue: UInt8 = tariffMap(this.status, tariffName)
    val fareAmount = if (fareAmount.data > 90000000) fareAmount.data - 94967296L
    else fareAmount.data

    /**
     * A for-hire status forces tariff 0. Otherwise, flags 0x0F, 0x0B and 0x0A map to 0x3E, 0x3D
     * and 0x3C, and values above 100 lose 100, so 105 gives 5. All other values pass through
     * unchanged.
     */
    private fun tariffMap(status: MeterState, tariffFlag: UInt8): UInt8{
        var tariffValue = tariffFlag.toInt()
        if (status.isForHire)
        {
            tariffValue = 0
        } else {
            if (tariffValue == 0x0F) tariffValue = 0x3E
            else if (tariffValue == 0x0B) tariffValue = 0x3D
            else if (tariffValue == 0x0A) tariffValue = 0x3C
            else if (tariffValue > 100) tariffValue -= 100
        }
        // toByte keeps only the low 8 bits of the result.
        return UInt8(tariffValue.toByte())
    }

    /**
     * Uses tariffValue, not tariffName, so the remapping done in tariffMap is what reaches the
     * Meter.
     */
    fun toMeter(decimalDigits: MoneyDecimalDigits): Meter {
        return Meter(
            status = status.toTaximeterStatus(),
            tariff = tariffValue.toDigitaxTariff(),
            farePrice = fareAmount.toInt().createPrice(decimalDigits),
            extraPrice = extraAmount.toInt().createPrice(decimalDigits),
            tipPrice = tipAmount.toInt().createPrice(decimalDigits),
            countingMode = countingMode,
            messageID = messageID
        )
    }

    companion object {
        const val COMMAND = "SB"
        const val TAG = "MeterStatusExtended"
    }
}
