/*
 * Implements PaymentReceipt as a data class of val properties, so equality and copies cover every
 * field. It pairs the metered fare (dates, distance, time, start, fare, extra and summed prices,
 * VAT rate) with what was paid (payment type, fare amount, extras, tip, earlier payments,
 * part-payment flag) and the taximeter version.
 */
package com.landavik.digitax.core.model

import com.landavik.digitax.core.api.digitax.model.DigitaxVersion
import java.math.BigDecimal
import java.util.Date

data class DefaultPaymentReceipt(
    override val tripId: Int,
    override val receiptId: Int,
    override val carId: String,
    override val driverId: String,
    override val fareStartDate: Date,
    override val fareEndDate: Date,
    override val fareActiveDistance: Distance,
    override val fareActiveTime: Duration,
    override val fareStartPrice: Price,
    override val farePrice: Price,
    override val fareExtraPrice: Price,
    override val fareVatRate: BigDecimal,
    override val fareSumPrice: Price,
    override val paidPaymentType: Payment,
    override val paidFairAmount: Price,
    override val paidExtra: List<ExtraItem>,
    override val paidTipAmount: Price,
    override val paidPreviouslyAmount: Price,
    override val isPartPayment: Boolean,
    override val taximeterVersion: DigitaxVersion,
) : PaymentReceipt
