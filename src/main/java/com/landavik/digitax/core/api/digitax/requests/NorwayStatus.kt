/*
 * Holds the decoded fields of the taximeter status message with command "AR", declared in a fixed
 * order with each field's width given by its Options annotation. A few raw fields are turned into
 * higher-level values when an instance is built: meter status, counting mode, the current shift
 * and trip numbers, the receipt number and the hired distance.
 */
package com.landavik.digitax.core.api.digitax.requests

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.CountingMode
import com.landavik.digitax.core.api.digitax.model.MeterState
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.UInt8
import com.landavik.digitax.core.model.Distance
import com.landavik.digitax.core.model.TaximeterStatus
import com.landavik.digitax.core.api.digitax.model.byteValue
import com.landavik.digitax.core.api.digitax.model.intValue
import com.landavik.digitax.core.api.digitax.model.longValue

/**
 * hiredDistance, countingMode and receiptNumber are plain constructor inputs without val. The
 * class body declares properties with the same names but converted types, so callers only ever see
 * the converted values.
 */
class NorwayStatus(
    @Options(1) val messageVersion: UInt8,
    @Options(8) val mainDisplay: String,
    @Options(8) val secondaryDisplay: String,
    @Options(1) val mainDisplayLed: UInt8,
    @Options(1) val secondaryDisplayLed: UInt8,
    @Options(1) val staticLed: UInt8,
    @Options(1) val mainDisplayFlash: UInt8,
    @Options(1) val mainDisplayFrequency: UInt8,
    @Options(1) val secondaryDisplayFlash: UInt8,
    @Options(1) val secondaryDisplayFrequency: UInt8,
    @Options(1) val staticDisplayFlash: UInt8,
    @Options(1) val staticDisplayFrequency: UInt8,
    @Options(1) val status: UInt8,
    @Options(1) val tariffOnDisplay: String,
    @Options(1) val subStatus: UInt8,
    @Options(1) val roofMessageIndex: UInt8,
    @Options(2) val prevShiftNumber: UInt16,
    @Options(4) val driverId: UInt32,
    @Options(4) val fareAmount: UInt32,
    @Options(4) val totalExtraIncome: UInt32,
    @Options(2) hiredDistance: UInt16,
    @Options(1) val seatSensor: UInt8,
    @Options(1) countingMode: UInt8,
    @Options(4) val hiredTime: UInt32,
    @Options(4) val currentVatAmount: UInt32,
    @Options(4) val currentTipAmount: UInt32,
    @Options(1) val multiTariffIndex: UInt8,
    @Options(1) val activeMesBuffer: UInt8,
    @Options(1) val activeTariffIndex: UInt8,
    @Options(12) val thirdDisplayText: String,
    @Options(2) val thirdDisplayFontSize: UInt16,
    @Options(12) val fourthDisplayText: String,
    @Options(2) val fourthDisplayFontSize: UInt16,
    @Options(2) val tariffDisplayText: String,
    @Options(1) val tariffFlashMask: UInt8,
    @Options(1) val tariffFlashRate: UInt8,
    @Options(1) val colorSchemeIndex: UInt8,
    @Options(2) val vatPercent: UInt16,
    @Options(1) val vehicleMovingFlag: UInt8,
    @Options(4) val progDateBitMask: UInt32,
    @Options(1) val progDatePriorityMask: UInt8,
    @Options(1) val currentTariffBlockNumber: UInt8,
    @Options(1) val expiredTimersMask: UInt8,
    @Options(1) val isMinPriceFare: UInt8,
    @Options(1) val isSummedExtras: UInt8,
    @Options(4) val tripStartPrice: UInt32,
    @Options(4) val tripPrice: UInt32,
    @Options(4) val minimumFare: UInt32,
    @Options(2) val prevTripNumber: UInt16,
    @Options(2) receiptNumber: UInt16,
    @Options(16) val extraAmounts: ByteArray,
    @Options(4) val extra5: UInt32,
    @Options(1) val paymentType: UInt8,
    @Options(4) val loadValueTimer1: UInt32,
    @Options(4) val loadValueTimer2: UInt32,
    @Options(4) val mesAmounts: ByteArray,
) : TaximeterMessageData(COMMAND) {
    companion object {
        /**
         * Passed to TaximeterMessageData as the command code for this message type.
         */
        const val COMMAND = "AR"
    }

    // The raw status byte goes through MeterState.parse and is then mapped to the app-level
    // TaximeterStatus.
    val meterStatus: TaximeterStatus = MeterState.parse(status.byteValue()).toTaximeterStatus()
    val countingMode: CountingMode = CountingMode.fromByte(countingMode.byteValue())
    // The message carries the previous shift and trip numbers, so the current ones are one higher:
    // a prevShiftNumber of 41 gives a shiftNumber of 42.
    val shiftNumber: Int = prevShiftNumber.intValue() + 1
    val tripNumber: Int = prevTripNumber.intValue() + 1
    // Unlike the shift and trip numbers, the receipt number is used as received, without adding
    // one.
    val receiptNumber: Int = receiptNumber.intValue()
    // The raw value is scaled by 100 in Long arithmetic: a raw 25 becomes Distance(2500).
    val hiredDistance: Distance = Distance(hiredDistance.longValue() * 100)
}
