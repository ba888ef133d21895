/*
 * Holds a past card payment as a Parcelable value. The only change it allows is through refunded,
 * which builds a new copy instead of changing this one.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.util.Currency
import java.util.Date

/**
 * A past card payment as the backend gives it back, for refunding it.
 */
@Parcelize
class CardPaymentPayload(
    val transactionReference: String,
    val amount: Long,
    val cardPaymentUuid: String,
    val currency: Currency,
    val isRefunded: Boolean,
    val date: Date?,
    val referenceNumber: String?,
    val cardType: String?,
    val cardPaymentEntryMode: String?,
    val panLastDigits: String?,
    val applicationName: String?,
) : Parcelable {
    /**
     * Passes every other field through unchanged. For example, CheckRefundableResponseCallback
     * calls it with false when the backend says the payment is still refundable.
     */
    internal fun refunded(isRefunded: Boolean) = CardPaymentPayload(
        transactionReference, amount, cardPaymentUuid, currency, isRefunded, date, referenceNumber, cardType,
        cardPaymentEntryMode, panLastDigits, applicationName
    )
}
