/*
 * Holds what one refund needs and builds it through Builder, which gives every built refund a
 * fresh random id.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import kotlinx.parcelize.Parcelize
import java.util.UUID

/**
 * A refund to make: how much of which card payment, under which reference.
 */
@Parcelize
class RefundInfo internal constructor(
    val id: UUID,
    val cardPayment: CardPaymentPayload,
    val amount: Long,
    val reference: TransactionReference,
) : Parcelable {

    class Builder(private val cardPayment: CardPaymentPayload) {
        /**
         * The amount defaults to the full card payment amount. For example, a payment of 2500
         * refunds 2500 unless amount() sets another value.
         */
        private var amount: Long = cardPayment.amount
        private var reference: TransactionReference? = null

        fun amount(value: Long) = apply { amount = value }
        fun reference(value: TransactionReference) = apply { reference = value }

        /**
         * Throws IllegalArgumentException when reference() was never called. Calling build() twice
         * yields two refunds with different ids.
         */
        fun build(): RefundInfo = RefundInfo(
            UUID.randomUUID(),
            cardPayment,
            amount,
            reference ?: throw IllegalArgumentException("Reference must be specified")
        )
    }
}
