/*
 * Defines the closed set of states and events in a card payment flow. Steps that carry no data are
 * singleton objects. Data-carrying steps wrap a connection result, a transaction outcome, a
 * card-presence flag or a PaymentBundle. Because the class is sealed, every exhaustive `when` over
 * it must handle each subtype, so adding one breaks those sites until they cover it.
 */
package com.obdatra.sdk.core.internal.result

import com.obdatra.sdk.core.internal.model.PaymentBundle

sealed class PaymentResult {
    object Idle : PaymentResult()

    data class OnConnectionResult(
        val connectionResult: ConnectionResult
    ) : PaymentResult()

    object Connecting : PaymentResult()

    object Connected : PaymentResult()

    object TipFlowStart : PaymentResult()
    object TipFlowComplete : PaymentResult()

    object OfflineTransactionStored : PaymentResult()

    object ReversalTransactionStored : PaymentResult()

    object ReversalInProgress : PaymentResult()
    object ReversalSuccess : PaymentResult()

    data class PaymentTransaction(
        val result: HipsUiTransaction.Result.Transaction
    ) : PaymentResult()

    data class CardIsPresent(
        val isCardPresent: Boolean
    ) : PaymentResult()

    /**
     * The three Start variants hold the same PaymentBundle type and differ only by card entry
     * method.
     */
    data class StartContactlessTransaction(
        val paymentBundle: PaymentBundle
    ) : PaymentResult()

    data class StartChipTransaction(
        val paymentBundle: PaymentBundle
    ) : PaymentResult()

    data class StartSwipeTransaction(
        val paymentBundle: PaymentBundle
    ) : PaymentResult()

    object InsertOrSwipe : PaymentResult()

    object InsertCard : PaymentResult()

    object ContactingAcquirer : PaymentResult()

    object SwipeCard : PaymentResult()

    object ProcessingAuthentication : PaymentResult()

    object ScaStepUpRequired : PaymentResult()

    /**
     * This wraps the Failed branch of HipsUiTransaction.Result, while PaymentTransaction wraps its
     * Transaction branch.
     */
    data class Failure(
        val paymentFailure: HipsUiTransaction.Result.Failed
    ) : PaymentResult()
}
