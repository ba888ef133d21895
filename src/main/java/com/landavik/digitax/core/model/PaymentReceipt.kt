/*
 * Declares the read-only fields of a payment receipt: receipt, trip, driver and car ids, amounts
 * paid split into fare, earlier payments, tip and extras, plus fare dates, duration, distance, VAT
 * rate and taximeter version.
 */
package com.landavik.digitax.core.model

import com.landavik.digitax.core.api.digitax.model.DigitaxVersion
import java.math.BigDecimal
import java.util.Date

interface PaymentReceipt {
    val receiptId: Int
    val tripId: Int
    val paidFairAmount: Price
    val paidPaymentType: Payment
    val paidPreviouslyAmount: Price
    val paidTipAmount: Price

    val taximeterVersion: DigitaxVersion
    val paidExtra: List<ExtraItem>

    val isPartPayment: Boolean
    val driverId: String

    // RECEIPT
    val farePrice: Price

    val fareSumPrice: Price

    val fareStartDate: Date
    val fareEndDate: Date
    val fareStartPrice: Price

    val fareExtraPrice: Price

    val fareActiveTime: Duration

    val fareActiveDistance: Distance
    val fareVatRate: BigDecimal
    val carId: String
}
