package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.feature.qrc.model.QrcPayment

/**
 * One QR code payment as the screens see it.
 */
interface QrcTransaction {

    val info: QrcTransactionInfo

    /**
     * Asks the transaction to stop; it is honoured only until the payment is processed.
     */
    fun cancel()

    sealed class State(private val name: String) {
        object Initial : State("Initial")
        object Starting : State("Starting")
        class QrCodePayload(val payload: String) : State("QrCodePayload")
        object Scanned : State("Scanned")
        object Authorizing : State("Authorizing")
        class Completed(val payment: QrcPayment) : State("Completed")
        class Failed(val reason: QrcTransactionFailureReason) : State("Failed($reason)")

        override fun toString(): String = name
    }
}

/**
 * The QR code is shown from the moment the socket subscribes to the session; once the buyer has
 * confirmed, the transaction only waits for the result.
 */
fun QrcTransactionInternal.State.toPublicState(): QrcTransaction.State = when (this) {
    is QrcTransactionInternal.State.Initial -> QrcTransaction.State.Initial
    is QrcTransactionInternal.State.FetchingUrl -> QrcTransaction.State.Starting
    is QrcTransactionInternal.State.HasSocket.Connecting -> QrcTransaction.State.Starting
    is QrcTransactionInternal.State.HasSocket.Subscribing -> QrcTransaction.State.QrCodePayload(session.payload)
    is QrcTransactionInternal.State.HasSocket.Subscribed -> QrcTransaction.State.QrCodePayload(session.payload)
    is QrcTransactionInternal.State.HasSocket.Scanned -> QrcTransaction.State.Scanned
    is QrcTransactionInternal.State.HasSocket.Processed -> QrcTransaction.State.Authorizing
    is QrcTransactionInternal.State.FetchingResult -> QrcTransaction.State.Authorizing
    is QrcTransactionInternal.State.Completed -> QrcTransaction.State.Completed(payment)
    is QrcTransactionInternal.State.Failed -> QrcTransaction.State.Failed(reason)
}
