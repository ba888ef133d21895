/*
 * Holds a shift summary from the taximeter, tagged with command "SS", where each field carries an
 * @Options byte width. Every counter arrives twice, as a previous and a current unsigned-number
 * string, and the derived properties give each per-shift change as current minus previous. toShift
 * turns the ids and the start and end date/time pairs into a Shift through DateUtil.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UIntString
import com.landavik.digitax.core.model.DefaultShift
import com.landavik.digitax.core.model.Shift
import com.landavik.digitax.core.util.DateUtil
import java.text.ParseException
import com.landavik.digitax.core.api.digitax.model.intValue
import com.landavik.digitax.core.api.digitax.model.longValue

data class ShiftDetails(
    @Options(bytes = 4) val shiftId: UIntString,
    @Options(bytes = 10) val vehicleId: String,
    @Options(bytes = 8) val driverId: UIntString,

    @Options(bytes = 8) val shiftStartDate: String,
    @Options(bytes = 4) val shiftStartTime: String,

    @Options(bytes = 8) val shiftEndDate: String,
    @Options(bytes = 4) val shiftEndTime: String,

    @Options(bytes = 6) val prevTripQuantity: UIntString,
    @Options(bytes = 7) val prevUnitsQuantity: UIntString,
    @Options(bytes = 6) val prevTotalDistanceInKm: UIntString,
    @Options(bytes = 6) val prevHiredDistanceInKm: UIntString,
    @Options(bytes = 6) val prevForHireDistanceInKm: UIntString,
    @Options(bytes = 6) val prevBlackDistanceInKm: UIntString,
    @Options(bytes = 5) val prevWaitingTime: UIntString,
    @Options(bytes = 9) val prevFareAmount: UIntString,
    @Options(bytes = 9) val prevExtraAmount: UIntString,
    @Options(bytes = 9) val prevCreditCardAmount: UIntString,
    @Options(bytes = 9) val prevTaxAmount: UIntString,
    @Options(bytes = 9) val prevTipAmount: UIntString,

    @Options(bytes = 6) val curTripQuantity: UIntString,
    @Options(bytes = 7) val curUnitsQuantity: UIntString,
    @Options(bytes = 6) val curTotalDistanceInKm: UIntString,
    @Options(bytes = 6) val curHiredDistanceInKm: UIntString,
    @Options(bytes = 6) val curForHireDistanceInKm: UIntString,
    @Options(bytes = 6) val curBlackDistanceInKm: UIntString,
    @Options(bytes = 5) val curWaitingTime: UIntString,
    @Options(bytes = 9) val curFareAmount: UIntString,
    @Options(bytes = 9) val curExtraAmount: UIntString,
    @Options(bytes = 9) val curCreditCardAmount: UIntString,
    @Options(bytes = 9) val curTaxAmount: UIntString,
    @Options(bytes = 9) val curTipAmount: UIntString
) : TaximeterMessageData(COMMAND) {
    companion object {
        /**
         * Passed to the TaximeterMessageData constructor to tag this message type.
         */
        const val COMMAND = "SS"
    }

    // Unlike the other differences, this one is a getter, so it is recomputed on every read
    // instead of stored once.
    val tripQuantity: Long
        get() = strDiff(curTripQuantity, prevTripQuantity)
    // Computed once during construction, after the constructor properties are set. For example,
    // current 0000125 and previous 0000120 give 5.
    val unitsQuantity = strDiff(curUnitsQuantity, prevUnitsQuantity)
    val totalDistanceInKm = strDiff(curTotalDistanceInKm, prevTotalDistanceInKm)
    val hiredDistanceInKm = strDiff(curHiredDistanceInKm, prevHiredDistanceInKm)
    val forHireDistanceInKm = strDiff(curForHireDistanceInKm, prevForHireDistanceInKm)
    val blackDistanceInKm = strDiff(curBlackDistanceInKm, prevBlackDistanceInKm)
    val waitingTime = strDiff(curWaitingTime, prevWaitingTime)
    val fareAmount = strDiff(curFareAmount, prevFareAmount)
    val extraAmount = strDiff(curExtraAmount, prevExtraAmount)
    val creditCardAmount = strDiff(curCreditCardAmount, prevCreditCardAmount)
    val taxAmount = strDiff(curTaxAmount, prevTaxAmount)
    val tipAmount = strDiff(curTipAmount, prevTipAmount)

    // The result is negative whenever the current reading is lower than the previous one, because
    // nothing clamps or checks it.
    private fun strDiff(cur: UIntString, prev: UIntString): Long =
        cur.longValue() - prev.longValue()

    // A ParseException from either date parse propagates to the caller, and no Shift is built.
    @Throws(ParseException::class)
    fun toShift(): Shift {
        // The ids go through intValue, vehicleId is passed as is, and each date string is combined
        // with its time string.
        return DefaultShift(
            shiftId.intValue(),
            vehicleId,
            driverId.intValue(),
            DateUtil.parseTaximeterDate(shiftStartDate, shiftStartTime),
            DateUtil.parseTaximeterDate(shiftEndDate, shiftEndTime)
        )
    }
}
