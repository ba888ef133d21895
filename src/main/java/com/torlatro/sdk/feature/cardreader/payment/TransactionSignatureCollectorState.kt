package com.torlatro.sdk.feature.cardreader.payment

/**
 * Reader states while the cardholder signs: the reader waits for the signature, has it, or the
 * signing was cancelled.
 */
interface TransactionSignatureCollectorState : TransactionReaderStates {
    val transactionConfig: TransactionConfig

    interface Collecting : TransactionSignatureCollectorState

    interface Collected : TransactionSignatureCollectorState {
        val signature: Signature
        override val transactionConfig: TransactionConfig
        val payload: TransactionApprovedPayload
        val isDetachedFromReader: Boolean
    }

    interface Canceled : TransactionSignatureCollectorState
}
