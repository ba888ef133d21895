/*
 * Marks the failing transaction state that a reader reports once it has shown the payment-canceled
 * message.
 */
package com.torlatro.sdk.feature.cardreader.payment

sealed interface PaymentCanceledMessageState : TransactionReaderStates.Failing {

    interface PaymentCanceledMessageShown : PaymentCanceledMessageState
}
