/*
 * Models the SF taximeter message, which carries shift data as pairs of counter snapshots, and
 * gives the change in each counter over the shift. The constructor holds the shift identity
 * fields, then 45 counters named with a prev prefix and 45 matching counters named with a cur
 * prefix. Each parameter has an Options annotation with a byte count. The class passes COMMAND to
 * TaximeterMessageData, so every instance carries the command code. Each derived Long property
 * subtracts a prev counter from its cur twin, so callers get the change without doing the
 * arithmetic themselves.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.UIntString
import com.landavik.digitax.core.api.digitax.model.longValue

/**
 * The parameter list puts each prev counter and its cur counter 45 slots apart, with names that
 * match, and the getters below pair them by name. The Options byte counts add up to 406: 4 for
 * shiftId, 10 for vehicleId, 8 for driverId, 8 and 4 for each date and time pair, and 4 for each
 * of the 90 UInt32 counters. Dates and times are kept as plain Strings and are not parsed here.
 */
data class FullShiftDetails(
    @Options(bytes = 4) val shiftId: UIntString,
    @Options(bytes = 10) val vehicleId: String,
    @Options(bytes = 8) val driverId: UIntString,
    @Options(bytes = 8) val shiftStartDate: String,
    @Options(bytes = 4) val shiftStartTime: String,
    @Options(bytes = 8) val shiftEndDate: String,
    @Options(bytes = 4) val shiftEndTime: String,
    @Options(bytes = 4) val prevTripQuantity: UInt32,
    @Options(bytes = 4) val prevUnitsQuantity: UInt32,
    @Options(bytes = 4) val prevTotalDistanceInKm: UInt32,
    @Options(bytes = 4) val prevForHireDistanceInKm: UInt32,
    @Options(bytes = 4) val prevHiredDistanceInKm: UInt32,
    @Options(bytes = 4) val prevBlackDistanceInKm: UInt32,
    @Options(bytes = 4) val prevOverSpeedDistanceInKm: UInt32,
    @Options(bytes = 4) val prevTotalAmount: UInt32,
    @Options(bytes = 4) val prevCreditCardAmount: UInt32,
    @Options(bytes = 4) val prevFareAmount: UInt32,
    @Options(bytes = 4) val prevExtraAmount: UInt32,
    @Options(bytes = 4) val prevTaxAmount: UInt32,
    @Options(bytes = 4) val prevTimeMovingForHiredInSec: UInt32,
    @Options(bytes = 4) val prevTimeMovingHiredInSec: UInt32,
    @Options(bytes = 4) val prevWaitingTimeInSec: UInt32,
    @Options(bytes = 4) val prevTotalTimeInSec: UInt32,
    @Options(bytes = 4) val prevAmountTariff1: UInt32,
    @Options(bytes = 4) val prevAmountTariff2: UInt32,
    @Options(bytes = 4) val prevAmountTariff3: UInt32,
    @Options(bytes = 4) val prevAmountTariff4: UInt32,
    @Options(bytes = 4) val prevAmountTariff5: UInt32,
    @Options(bytes = 4) val prevAmountTariff6: UInt32,
    @Options(bytes = 4) val prevAmountTariffOther: UInt32,
    @Options(bytes = 4) val prevUnitsTariff1: UInt32,
    @Options(bytes = 4) val prevUnitsTariff2: UInt32,
    @Options(bytes = 4) val prevUnitsTariff3: UInt32,
    @Options(bytes = 4) val prevUnitsTariff4: UInt32,
    @Options(bytes = 4) val prevUnitsTariff5: UInt32,
    @Options(bytes = 4) val prevUnitsTariff6: UInt32,
    @Options(bytes = 4) val prevUnitsTariffOther: UInt32,
    @Options(bytes = 4) val prevDistanceTariff1: UInt32,
    @Options(bytes = 4) val prevDistanceTariff2: UInt32,
    @Options(bytes = 4) val prevDistanceTariff3: UInt32,
    @Options(bytes = 4) val prevDistanceTariff4: UInt32,
    @Options(bytes = 4) val prevDistanceTariff5: UInt32,
    @Options(bytes = 4) val prevDistanceTariff6: UInt32,
    @Options(bytes = 4) val prevDistanceTariffOther: UInt32,
    @Options(bytes = 4) val prevCustom1: UInt32,
    @Options(bytes = 4) val prevCustom2: UInt32,
    @Options(bytes = 4) val prevCustom3: UInt32,
    @Options(bytes = 4) val prevCustom4: UInt32,
    @Options(bytes = 4) val prevCustom5: UInt32,
    @Options(bytes = 4) val prevCustom6: UInt32,
    @Options(bytes = 4) val prevCustom7: UInt32,
    @Options(bytes = 4) val prevCustom8: UInt32,
    @Options(bytes = 4) val curTripQuantity: UInt32,
    @Options(bytes = 4) val curUnitsQuantity: UInt32,
    @Options(bytes = 4) val curTotalDistanceInKm: UInt32,
    @Options(bytes = 4) val curForHireDistanceInKm: UInt32,
    @Options(bytes = 4) val curHiredDistanceInKm: UInt32,
    @Options(bytes = 4) val curBlackDistanceInKm: UInt32,
    @Options(bytes = 4) val curOverSpeedDistanceInKm: UInt32,
    @Options(bytes = 4) val curTotalAmount: UInt32,
    @Options(bytes = 4) val curCreditCardAmount: UInt32,
    @Options(bytes = 4) val curFareAmount: UInt32,
    @Options(bytes = 4) val curExtraAmount: UInt32,
    @Options(bytes = 4) val curTaxAmount: UInt32,
    @Options(bytes = 4) val curTimeMovingForHiredInSec: UInt32,
    @Options(bytes = 4) val curTimeMovingHiredInSec: UInt32,
    @Options(bytes = 4) val curWaitingTimeInSec: UInt32,
    @Options(bytes = 4) val curTotalTimeInSec: UInt32,
    @Options(bytes = 4) val curAmountTariff1: UInt32,
    @Options(bytes = 4) val curAmountTariff2: UInt32,
    @Options(bytes = 4) val curAmountTariff3: UInt32,
    @Options(bytes = 4) val curAmountTariff4: UInt32,
    @Options(bytes = 4) val curAmountTariff5: UInt32,
    @Options(bytes = 4) val curAmountTariff6: UInt32,
    @Options(bytes = 4) val curAmountTariffOther: UInt32,
    @Options(bytes = 4) val curUnitsTariff1: UInt32,
    @Options(bytes = 4) val curUnitsTariff2: UInt32,
    @Options(bytes = 4) val curUnitsTariff3: UInt32,
    @Options(bytes = 4) val curUnitsTariff4: UInt32,
    @Options(bytes = 4) val curUnitsTariff5: UInt32,
    @Options(bytes = 4) val curUnitsTariff6: UInt32,
    @Options(bytes = 4) val curUnitsTariffOther: UInt32,
    @Options(bytes = 4) val curDistanceTariff1: UInt32,
    @Options(bytes = 4) val curDistanceTariff2: UInt32,
    @Options(bytes = 4) val curDistanceTariff3: UInt32,
    @Options(bytes = 4) val curDistanceTariff4: UInt32,
    @Options(bytes = 4) val curDistanceTariff5: UInt32,
    @Options(bytes = 4) val curDistanceTariff6: UInt32,
    @Options(bytes = 4) val curDistanceTariffOther: UInt32,
    @Options(bytes = 4) val curCustom1: UInt32,
    @Options(bytes = 4) val curCustom2: UInt32,
    @Options(bytes = 4) val curCustom3: UInt32,
    @Options(bytes = 4) val curCustom4: UInt32,
    @Options(bytes = 4) val curCustom5: UInt32,
    @Options(bytes = 4) val curCustom6: UInt32,
    @Options(bytes = 4) val curCustom7: UInt32,
    @Options(bytes = 4) val curCustom8: UInt32,
) : TaximeterMessageData(COMMAND) {

    // The value is worked out on every read rather than stored, and both operands go through
    // longValue before the subtraction, so the arithmetic is done in Long. For example,
    // curTripQuantity 1200 and prevTripQuantity 1150 give 50.
    val tripQuantity: Long
        get() = curTripQuantity.longValue() - prevTripQuantity.longValue()

    val unitsQuantity: Long
        get() = curUnitsQuantity.longValue() - prevUnitsQuantity.longValue()

    // When a cur value is smaller than its prev, the result is negative, because nothing here
    // clamps or wraps it. For example, cur 80 and prev 95 give -15.
    val totalDistanceInKm: Long
        get() = curTotalDistanceInKm.longValue() - prevTotalDistanceInKm.longValue()

    // Each distance split is its own counter pair and is derived apart from totalDistanceInKm.
    // Nothing here checks that the splits add up to the total.
    val forHireDistanceInKm: Long
        get() = curForHireDistanceInKm.longValue() - prevForHireDistanceInKm.longValue()

    val hiredDistanceInKm: Long
        get() = curHiredDistanceInKm.longValue() - prevHiredDistanceInKm.longValue()

    val blackDistanceInKm: Long
        get() = curBlackDistanceInKm.longValue() - prevBlackDistanceInKm.longValue()

    val overSpeedDistanceInKm: Long
        get() = curOverSpeedDistanceInKm.longValue() - prevOverSpeedDistanceInKm.longValue()

    // Amount deltas are plain differences of the raw counter values, with no scaling, so they keep
    // whatever unit the counters use. For example, cur 15000 minus prev 12500 gives 2500.
    val totalAmount: Long
        get() = curTotalAmount.longValue() - prevTotalAmount.longValue()

    val creditCardAmount: Long
        get() = curCreditCardAmount.longValue() - prevCreditCardAmount.longValue()

    val fareAmount: Long
        get() = curFareAmount.longValue() - prevFareAmount.longValue()

    val extraAmount: Long
        get() = curExtraAmount.longValue() - prevExtraAmount.longValue()

    val taxAmount: Long
        get() = curTaxAmount.longValue() - prevTaxAmount.longValue()

    // Time deltas are returned with no unit conversion. For example, cur 7200 minus prev 3600
    // gives 3600.
    val timeMovingForHiredInSec: Long
        get() = curTimeMovingForHiredInSec.longValue() - prevTimeMovingForHiredInSec.longValue()

    val timeMovingHiredInSec: Long
        get() = curTimeMovingHiredInSec.longValue() - prevTimeMovingHiredInSec.longValue()

    val waitingTimeInSec: Long
        get() = curWaitingTimeInSec.longValue() - prevWaitingTimeInSec.longValue()

    // totalTimeInSec comes from its own counter pair and is not computed from the moving and
    // waiting times above it.
    val totalTimeInSec: Long
        get() = curTotalTimeInSec.longValue() - prevTotalTimeInSec.longValue()

    // The tariff getters come in three groups of seven: amount, units and distance. Each group
    // covers tariffs 1 to 6 plus an Other slot, and each getter reads only its own cur and prev
    // pair.
    val amountTariff1: Long
        get() = curAmountTariff1.longValue() - prevAmountTariff1.longValue()

    val amountTariff2: Long
        get() = curAmountTariff2.longValue() - prevAmountTariff2.longValue()

    val amountTariff3: Long
        get() = curAmountTariff3.longValue() - prevAmountTariff3.longValue()

    val amountTariff4: Long
        get() = curAmountTariff4.longValue() - prevAmountTariff4.longValue()

    val amountTariff5: Long
        get() = curAmountTariff5.longValue() - prevAmountTariff5.longValue()

    val amountTariff6: Long
        get() = curAmountTariff6.longValue() - prevAmountTariff6.longValue()

    // The Other slot is handled the same way as the numbered tariffs. Nothing sums the numbered
    // slots into it.
    val amountTariffOther: Long
        get() = curAmountTariffOther.longValue() - prevAmountTariffOther.longValue()

    val unitsTariff1: Long
        get() = curUnitsTariff1.longValue() - prevUnitsTariff1.longValue()

    val unitsTariff2: Long
        get() = curUnitsTariff2.longValue() - prevUnitsTariff2.longValue()

    val unitsTariff3: Long
        get() = curUnitsTariff3.longValue() - prevUnitsTariff3.longValue()

    val unitsTariff4: Long
        get() = curUnitsTariff4.longValue() - prevUnitsTariff4.longValue()

    val unitsTariff5: Long
        get() = curUnitsTariff5.longValue() - prevUnitsTariff5.longValue()

    val unitsTariff6: Long
        get() = curUnitsTariff6.longValue() - prevUnitsTariff6.longValue()

    val unitsTariffOther: Long
        get() = curUnitsTariffOther.longValue() - prevUnitsTariffOther.longValue()

    val distanceTariff1: Long
        get() = curDistanceTariff1.longValue() - prevDistanceTariff1.longValue()

    val distanceTariff2: Long
        get() = curDistanceTariff2.longValue() - prevDistanceTariff2.longValue()

    val distanceTariff3: Long
        get() = curDistanceTariff3.longValue() - prevDistanceTariff3.longValue()

    val distanceTariff4: Long
        get() = curDistanceTariff4.longValue() - prevDistanceTariff4.longValue()

    val distanceTariff5: Long
        get() = curDistanceTariff5.longValue() - prevDistanceTariff5.longValue()

    val distanceTariff6: Long
        get() = curDistanceTariff6.longValue() - prevDistanceTariff6.longValue()

    val distanceTariffOther: Long
        get() = curDistanceTariffOther.longValue() - prevDistanceTariffOther.longValue()

    // The eight custom counters follow the same cur minus prev rule. This class gives them no
    // meaning beyond the subtraction.
    val custom1: Long
        get() = curCustom1.longValue() - prevCustom1.longValue()

    val custom2: Long
        get() = curCustom2.longValue() - prevCustom2.longValue()

    val custom3: Long
        get() = curCustom3.longValue() - prevCustom3.longValue()

    val custom4: Long
        get() = curCustom4.longValue() - prevCustom4.longValue()

    val custom5: Long
        get() = curCustom5.longValue() - prevCustom5.longValue()

    val custom6: Long
        get() = curCustom6.longValue() - prevCustom6.longValue()

    val custom7: Long
        get() = curCustom7.longValue() - prevCustom7.longValue()

    // This is the last of the 45 derived properties. Adding a counter means adding a prev
    // parameter, a cur parameter and a getter of this form.
    val custom8: Long
        get() = curCustom8.longValue() - prevCustom8.longValue()

    companion object {
        // COMMAND is the two-letter code passed to TaximeterMessageData in the class header.
        // Because it is a const, it can be used in annotations and other compile-time contexts.
        const val COMMAND = "SF";
    }
}
