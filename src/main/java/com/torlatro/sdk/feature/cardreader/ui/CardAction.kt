package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.Payment
import com.torlatro.sdk.features.Refund

import kotlin.Result

/**
 * This interface represents all allowed actions that can be executed against card readers.
 * */
sealed interface CardAction : Action {

    /**
     * This action represents a payment.
     *
     * @property amount Amount of the payment. For example if the user has to pay 9.99 USD the amount
     * will be 999.
     * @property hasAlternatives if Torlatro alternatives are available to the user.
     * @property tippingConfiguration configuration applied to tipping when this action is going to be
     * performed.
     */
    interface CardPayment : CardAction, Payment {
        override val amount: Long
        val hasAlternatives: Boolean
        val tippingConfiguration: InternalTippingConfiguration?
        val reference: TransactionReference
        val enableInstallments: Boolean
    }

    /**
     * A refund only passes validate() when paymentReferenceId is set, since it has to point at the
     * payment it reverses. The type stays nullable, so the check happens at validation time rather
     * than at construction.
     */
    interface CardRefund : CardAction, Refund {
        override val amount: Long
        override val refundReference: TransactionReference
        override val paymentReferenceId: String?

        override fun validate(): Result<Unit> =
            if (paymentReferenceId == null) Result.failure(IllegalArgumentException("paymentReferenceId must be set")) else Result.success(
                Unit
            )
    }

}
