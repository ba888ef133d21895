/*
 * Holds the figures of one part-payment taximeter message and tags it with the command code "N1"
 * through the shared message base class. Each constructor field declares its byte width with
 * @Options, and the widths add up to 141 bytes. The fields cover distance, time and amount
 * counters, cash and credit amounts for fare, tip, five extras and discount, and net and VAT
 * amounts for three VAT groups. Derived properties add the cash and credit sides together for
 * callers.
 */
package com.landavik.digitax.core.api.digitax.requests

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.UInt8

/**
 * The parameter order matches the order of the declared byte widths, so reordering parameters also
 * reorders that list of widths.
 */
class NorwayPartPayment(

    @Options(bytes = 4) val distanceUnits: UInt32,
    @Options(bytes = 4) val timeUnits: UInt32,
    @Options(bytes = 4) val amountUnits: UInt32,
    @Options(bytes = 4) val distanceTicks: UInt32,
    @Options(bytes = 4) val timeTicks: UInt32,
    @Options(bytes = 4) val cashFareAmountPartPaid: UInt32,
    @Options(bytes = 4) val cashTipAmountPartPaid: UInt32,
    @Options(bytes = 4) val cashExtra1AmountPartPaid: UInt32,
    @Options(bytes = 4) val cashExtra2AmountPartPaid: UInt32,
    @Options(bytes = 4) val cashExtra3AmountPartPaid: UInt32,
    @Options(bytes = 4) val cashExtra4AmountPartPaid: UInt32,
    @Options(bytes = 4) val cashExtra5AmountPartPaid: UInt32,
    @Options(bytes = 4) val cashDiscountPartPaid: UInt32,
    @Options(bytes = 4) val creditFareAmountPartPaid: UInt32,
    @Options(bytes = 4) val creditTipAmountPartPaid: UInt32,
    @Options(bytes = 4) val creditExtra1AmountPartPaid: UInt32,
    @Options(bytes = 4) val creditExtra2AmountPartPaid: UInt32,
    @Options(bytes = 4) val creditExtra3AmountPartPaid: UInt32,
    @Options(bytes = 4) val creditExtra4AmountPartPaid: UInt32,
    @Options(bytes = 4) val creditExtra5AmountPartPaid: UInt32,
    @Options(bytes = 4) val creditDiscountAmountPartPaid: UInt32,
    @Options(bytes = 4) val creditVat: UInt32,
    @Options(bytes = 1) val movementFlags: UInt8,
    @Options(bytes = 1) val workingBlock: UInt8,
    @Options(bytes = 2) val vatPercent: UInt16,
    @Options(bytes = 1) val vatGroup: UInt8,
    @Options(bytes = 4) val cashNetAmountVatGroup1: UInt32,
    @Options(bytes = 4) val cashNetAmountVatGroup2: UInt32,
    @Options(bytes = 4) val cashNetAmountVatGroup3: UInt32,
    @Options(bytes = 4) val cashVatAmountVatGroup1: UInt32,
    @Options(bytes = 4) val cashVatAmountVatGroup2: UInt32,
    @Options(bytes = 4) val cashVatAmountVatGroup3: UInt32,
    @Options(bytes = 4) val creditNetAmountVatGroup1: UInt32,
    @Options(bytes = 4) val creditNetAmountVatGroup2: UInt32,
    @Options(bytes = 4) val creditNetAmountVatGroup3: UInt32,
    @Options(bytes = 4) val creditVatAmountVatGroup1: UInt32,
    @Options(bytes = 4) val creditVatAmountVatGroup2: UInt32,
    @Options(bytes = 4) val creditVatAmountVatGroup3: UInt32,

) : TaximeterMessageData(command = COMMAND) {

    // Computed once at construction, unlike the getters below, which recompute on every read; for
    // example, a cash tip of 500 plus a credit tip of 250 gives 750.
    val totalTipPaid: Int = cashTipAmountPartPaid.toInt() + creditTipAmountPartPaid.toInt()
    // Adds only the five cash and five credit extras; tips, fares and discounts are left out.
    val totalExtraPaid: Int
        get() = listOf(
            cashExtra1AmountPartPaid,
            cashExtra2AmountPartPaid,
            cashExtra3AmountPartPaid,
            cashExtra4AmountPartPaid,
            cashExtra5AmountPartPaid,
            creditExtra1AmountPartPaid,
            creditExtra2AmountPartPaid,
            creditExtra3AmountPartPaid,
            creditExtra4AmountPartPaid,
            creditExtra5AmountPartPaid,
        ).map { it.toInt() }.sum()
    // Fare only, cash plus credit, with no tips, extras or discounts; for example, 12000 plus 3000
    // gives 15000.
    val tripPartPaid: Int get() = cashFareAmountPartPaid.toInt() + creditFareAmountPartPaid.toInt()
    // Covers extra slot 1 alone, so a cash value of 100 and a credit value of 40 give 140.
    val tripExtras1Paid: Int get() = cashExtra1AmountPartPaid.toInt() + creditExtra1AmountPartPaid.toInt()

    companion object {
        // The constructor passes this value up to TaximeterMessageData as the command.
        const val COMMAND: String = "N1"
    }
}
