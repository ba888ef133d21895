package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

// Excerpt: this file shows part of the class DatecsReaderV1. This part holds the
// reducers that turn each incoming Action into the next ReaderState for the
// transaction flow. The other parts of the class declare the members below, which
// this code uses:
//
// private fun throwIfConnected(current: ReaderState, action: Action): ReaderState
// abstract class Action
// class TransactionApproved : Action
// class TransactionAuthorizerFastContactlessApproveOnHold : Action
// class TransactionAuthorizerFastContactlessDeclinedOnHold : Action
// class TransactionAuthorizerFastContactlessRestart : Action
// class TransactionAuthorizerFastContactlessAbort : Action
// class TransactionAuthorizerFcCompletedDetachedFromReader : Action
// class SetTransactionValidated : Action
// class SetValidationFailed : Action
// class TransactionValidationRestart : Action
// class TransactionRequireSignature : Action
// class TransactionSignatureCollected : Action
// class TransactionSignatureFailed : Action
// class GetCardStatus : Action
// class ShowRemoveCardMessage : Action
// class RemoveCard : Action
// class ShowApprovedMessage : Action
// class SetApprovedMessageShown : Action
// class ShowThankYouMessage : Action
// class ShowPaymentCanceledMessage : Action
class DatecsReaderV1(
    private val state: com.torlatro.sdk.commons.state.State<ReaderState>,
) : DatecsReader {

    /**
     * Abort is acted on only after a failed fast contactless command for the same transaction. Any
     * other state or id leaves the state unchanged.
     */
    private fun reduce(current: ReaderState, abort: Action.TransactionAuthorizerFastContactlessAbort): ReaderState =
        when (current) {
            is TransactionAuthorizerState.FastContactlessCommandFailed -> when {
                current.transaction.id == abort.id -> DatecsReader.State.TransactionFailedDetachedFromReader(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, abort.failureReason
                )
                else -> current
            }
            else -> current
        }

    private fun reduce(
        current: ReaderState,
        completed: Action.TransactionAuthorizerFcCompletedDetachedFromReader,
    ): ReaderState =
        when (current) {
            is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed -> when (current.transaction.id) {
                // Completion while detached is accepted only when showing the approved message
                // failed for this transaction. The approved payload comes from the action.
                completed.id -> DatecsReader.State.TransactionCompletedDetachedFromReader(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, completed.approvedPayload
                )
                else -> current
            }
            else -> current
        }

    /**
     * Unlike most reducers here, this one checks no transaction id. It moves to on-hold from
     * either batch state, and in any state not listed it goes to throwIfConnected rather than
     * being silently ignored.
     */
    private fun reduce(current: ReaderState, hold: Action.TransactionAuthorizerFastContactlessApproveOnHold): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionAuthBatch -> {
                // The trailing false is fixed for every transition into on-hold from a batch
                // state.
                DatecsReader.State.TransactionAuthFastContactlessApproveOnHold(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, hold.approvedPayload, false
                )
            }
            is DatecsReader.State.TransactionAuthBatchStandby -> {
                DatecsReader.State.TransactionAuthFastContactlessApproveOnHold(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, hold.approvedPayload, false
                )
            }
            // already on hold or waiting for the online PIN: keep the state
            is DatecsReader.State.OnlinePinEntrance,
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> current
            else -> throwIfConnected(current, hold)
        }

    /**
     * Mirrors the approve-on-hold reducer with the declined payload. There is no transaction id
     * check, and unlisted states go to throwIfConnected.
     */
    private fun reduce(current: ReaderState, hold: Action.TransactionAuthorizerFastContactlessDeclinedOnHold): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionAuthBatch -> {
                DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, hold.declinedPayload, false
                )
            }
            is DatecsReader.State.TransactionAuthBatchStandby -> {
                DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, hold.declinedPayload, false
                )
            }
            // already on hold or waiting for the online PIN: keep the state
            is DatecsReader.State.OnlinePinEntrance,
            is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold -> current
            else -> throwIfConnected(current, hold)
        }

    private fun reduce(current: ReaderState, restart: Action.TransactionAuthorizerFastContactlessRestart): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionAuthFastContactlessDeclined ->
                if (current.transaction.id == restart.transaction.id) {
                    // When the reader is detached, the flow cannot restart, so the transaction
                    // fails. When attached, it goes back to HasFinalAmount with
                    // restart.transaction in place of current.transaction, and transactionConfig
                    // is not kept.
                    when (current.isDetachedFromReader) {
                        //detached
                        true -> DatecsReader.State.TransactionFailedDetachedFromReader(
                            current.info, current.stats, current.configuration, current.transaction,
                            current.transactionConfig, restart.failureReason
                        )
                        //attached
                        false -> DatecsReader.State.HasFinalAmount(
                            current.info, current.stats, current.configuration, restart.transaction
                        )
                    }
                } else current
            else -> current
        }

    private fun reduce(current: ReaderState, status: Action.GetCardStatus): ReaderState =
        when (current) {
            is DatecsReader.State.ApprovedMessageShown -> when (current.transaction.id) {
                // Card status is requested only after the approved message has been shown for the
                // same transaction.
                status.transactionId -> DatecsReader.State.WaitingCardStatus(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, current.payload
                )
                else -> current
            }
            else -> current
        }

    private fun reduce(current: ReaderState, message: Action.ShowRemoveCardMessage): ReaderState =
        when (current) {
            is RemoveCardState.CardStatus -> when (current.transaction.id) {
                // The transaction id is read from the command, and the command is stored in the
                // new state.
                message.command.transactionId -> DatecsReader.State.ShowingRemoveCardMessage(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, current.payload, message.command
                )
                else -> current
            }
            else -> current
        }

    private fun reduce(current: ReaderState, card: Action.RemoveCard): ReaderState =
        when (current) {
            is DatecsReader.State.CardPresentStatus -> when (current.transaction.id) {
                // Card removal is accepted from three states. From ApprovedMessageShown it skips
                // the card status check entirely, and all three produce the same CardIsRemoved.
                card.transactionId -> DatecsReader.State.CardIsRemoved(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, current.payload
                )
                else -> current
            }
            is DatecsReader.State.ApprovedMessageShown -> when (current.transaction.id) {
                card.transactionId -> DatecsReader.State.CardIsRemoved(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, current.payload
                )
                else -> current
            }
            is DatecsReader.State.RemoveCardMessageShown -> when (current.transaction.id) {
                card.transactionId -> DatecsReader.State.CardIsRemoved(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, current.payload
                )
                else -> current
            }
            else -> current
        }

    private fun reduce(current: ReaderState, message: Action.ShowApprovedMessage): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionApproved -> when (current.transaction.id) {
                // isFastContactlessTx is carried forward so that later steps still know which path
                // approved the transaction.
                message.transactionId -> DatecsReader.State.DisplayApprovedMessage(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, current.payload, message.message,
                    isFastContactlessTx = current.isFastContactlessTx
                )
                else -> current
            }
            else -> current
        }

    private fun reduce(current: ReaderState, shown: Action.SetApprovedMessageShown): ReaderState {
        // ShowingApprovedMessage is tested before the broader TransactionReaderStates.Approved.
        // Both tests build the same ApprovedMessageShown, so a state matching both gives the same
        // result either way.
        if (current is DatecsReader.State.ShowingApprovedMessage && current.transaction.id == shown.transactionId) {
            return DatecsReader.State.ApprovedMessageShown(
                current.info, current.stats, current.configuration, current.transaction,
                current.transactionConfig, current.payload
            )
        }
        if (current is TransactionReaderStates.Approved && current.transaction.id == shown.transactionId) {
            return DatecsReader.State.ApprovedMessageShown(
                current.info, current.stats, current.configuration, current.transaction,
                current.transactionConfig, current.payload
            )
        }
        return current
    }

    /**
     * No transaction id is compared here. The merchant info, payload and message all come from the
     * action, and any existing payload in the current state is not carried over.
     */
    private fun reduce(current: ReaderState, signature: Action.TransactionRequireSignature): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionValidated -> DatecsReader.State.SignatureCollecting(
                current.info, current.stats, current.configuration, current.transaction,
                current.transactionConfig, signature.merchantInfo, signature.payload, signature.message
            )

            is DatecsReader.State.TransactionAuthFastContactlessApproved -> DatecsReader.State.SignatureCollecting(
                current.info, current.stats, current.configuration, current.transaction,
                current.transactionConfig, signature.merchantInfo, signature.payload, signature.message
            )

            else -> throwIfConnected(current, signature)
        }

    private fun reduce(current: ReaderState, collected: Action.TransactionSignatureCollected): ReaderState =
        if (current is DatecsReader.State.SignatureCollecting && current.transaction.id == collected.id) {
            // The trailing false is fixed on every new SignatureCollected. The signature comes
            // from the action, and the payload is kept from the collecting state.
            DatecsReader.State.SignatureCollected(
                current.info, current.stats, current.configuration, current.transaction,
                current.transactionConfig, current.merchantInfo, current.payload, collected.signature, false
            )
        } else current

    private fun reduce(current: ReaderState, failed: Action.TransactionSignatureFailed): ReaderState =
        if (current is TransactionSignatureCollectorState && current.transaction.id == failed.id) {
            DatecsReader.State.TransactionDeclined(
                current.info, current.stats, current.configuration, current.transaction,
                current.transactionConfig, failed.reason
            )
        } else current

    private fun reduce(current: ReaderState, failed: Action.SetValidationFailed): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionValidating -> when (current.transaction.id) {
                // A detached transaction ends as TransactionFailedDetachedFromReader. An attached
                // one is declined, which lets the payment-canceled message flow follow.
                failed.id ->
                    when (current.isDetachedFromReader) {
                        //detached
                        true -> DatecsReader.State.TransactionFailedDetachedFromReader(
                            current.info, current.stats, current.configuration, current.transaction,
                            current.transactionConfig, failed.reason
                        )
                        //attached
                        false -> DatecsReader.State.TransactionDeclined(
                            current.info, current.stats, current.configuration, current.transaction,
                            current.transactionConfig, failed.reason
                        )
                    }
                else -> current
            }
            else -> current
        }

    private fun reduce(current: ReaderState, validated: Action.SetTransactionValidated): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionValidating -> when (current.transaction.id) {
                // isDetachedFromReader is copied so that the later approval can pass it on to
                // TransactionApproved.
                validated.id ->
                    DatecsReader.State.TransactionValidated(
                        current.info, current.stats, current.configuration, current.transaction,
                        current.transactionConfig, validated.payload, current.isDetachedFromReader
                    )
                else -> current
            }
            else -> current
        }

    private fun reduce(current: ReaderState, restart: Action.TransactionValidationRestart): ReaderState =
        when {
            // Same split as the fast contactless restart. A detached transaction fails with the
            // restart reason. An attached one returns to HasFinalAmount using the transaction from
            // the action, and the current transactionConfig is dropped.
            current is DatecsReader.State.TransactionValidating && current.transaction.id == restart.transaction.id ->
                when (current.isDetachedFromReader) {
                    //detached
                    true -> DatecsReader.State.TransactionFailedDetachedFromReader(
                        current.info, current.stats, current.configuration, current.transaction,
                        current.transactionConfig, restart.failureReason
                    )
                    //attached
                    false -> DatecsReader.State.HasFinalAmount(
                        current.info, current.stats, current.configuration, restart.transaction
                    )
                }
            else -> current
        }

    private fun reduce(current: ReaderState, message: Action.ShowPaymentCanceledMessage): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionDeclined -> when (current.transaction.id) {
                message.transactionId ->
                    when (current.showFailureMessage) {
                        true -> DatecsReader.State.ShowingPaymentCanceledMessage(
                            current.info, current.stats, current.configuration, current.transaction,
                            current.reason, message.message
                        )
                        // When showFailureMessage is false, the showing step is skipped and the
                        // flow goes straight to shown. message.message is then unused.
                        false -> DatecsReader.State.PaymentCanceledMessageShown(
                            current.info, current.stats, current.configuration, current.transaction, current.reason
                        )
                    }
                else -> current
            }
            else -> current
        }

    private fun reduce(current: ReaderState, message: Action.ShowThankYouMessage): ReaderState =
        when (current) {
            is DatecsReader.State.CardIsRemoved -> when (current.transaction.id) {
                // Thank-you follows only card removal for the same transaction, and the payload
                // from CardIsRemoved is carried along.
                message.transactionId -> DatecsReader.State.ShowingThankYouMessage(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, current.payload, message.message
                )
                else -> current
            }
            else -> current
        }

    private fun reduce(current: ReaderState, approved: Action.TransactionApproved): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionValidated -> when (current.transaction.id) {
                approved.id ->
                    DatecsReader.State.TransactionApproved(
                        current.info, current.stats, current.configuration, current.transaction,
                        current.transactionConfig, approved.payload, current.isDetachedFromReader
                    )
                else -> current
            }
            is DatecsReader.State.SignatureCollected -> when (current.transaction.id) {
                approved.id ->
                    DatecsReader.State.TransactionApproved(
                        current.info, current.stats, current.configuration, current.transaction,
                        current.transactionConfig, approved.payload, current.isDetachedFromReader
                    )
                else -> current
            }
            is DatecsReader.State.TransactionAuthFastContactlessApproved -> when (current.transaction.id) {
                // Only the fast contactless path passes the extra true, which becomes
                // isFastContactlessTx on TransactionApproved. The validated and signature paths
                // leave it at its default.
                approved.id ->
                    DatecsReader.State.TransactionApproved(
                        current.info, current.stats, current.configuration, current.transaction,
                        current.transactionConfig, approved.payload, current.isDetachedFromReader, true
                    )
                else -> current
            }
            else -> throwIfConnected(current, approved)
        }
}
