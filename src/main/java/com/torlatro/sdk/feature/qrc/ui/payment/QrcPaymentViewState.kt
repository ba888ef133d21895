/*
 * Defines the closed set of states the QR payment screen can be in, from Initial through the
 * transaction stages to Finish. States after Starting carry the transaction info, and the states
 * that can still be cancelled also keep the transaction itself. The description passed to each
 * subclass is what toString returns in logs.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.transaction.QrcTransaction
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInfo

/**
 * toString returns the fixed description instead of the object identity, so log lines read
 * "Starting" or "Failed(true)".
 */
sealed class QrcPaymentViewState(private val description: String) {
    override fun toString(): String = description

    object Initial : QrcPaymentViewState("Initial")

    object Starting : QrcPaymentViewState("Starting")

    class InProgress(
        val payload: String,
        val info: QrcTransactionInfo,
        val transaction: QrcTransaction,
    ) : QrcPaymentViewState("InProgress")

    class Scanned(
        val info: QrcTransactionInfo,
        val transaction: QrcTransaction,
    ) : QrcPaymentViewState("Scanned")

    class Authorizing(
        val info: QrcTransactionInfo,
        val transaction: QrcTransaction,
    ) : QrcPaymentViewState("Authorizing")

    /**
     * finish is false when a failure first arrives from the transaction. It becomes true only when
     * back or dismiss is pressed on a Failed state, and it appears in the description.
     */
    class Failed(
        val finish: Boolean,
        val info: QrcTransactionInfo,
        val reason: QrcTransactionFailureReason,
    ) : QrcPaymentViewState("Failed($finish)")

    class Completed(
        val info: QrcTransactionInfo,
        val payment: QrcPayment,
    ) : QrcPaymentViewState("Completed")

    /**
     * Invalid is posted on back from Initial or Starting and when the view model is cleared.
     */
    object Invalid : QrcPaymentViewState("Invalid")

    object Finish : QrcPaymentViewState("Finish")
}
