package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ApprovedMessageShown
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.CardIsRemoved
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.CardPresentStatus
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.DisplayApprovedMessage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.HasFinalAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.OnlinePinEntrance
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.RemoveCardMessageShown
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ShowingApprovedMessage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ShowingRemoveCardMessage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.SignatureCollected
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.SignatureCollecting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionApproved
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthBatchDone
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthBatchStandby
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthCanceled
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessApproveOnHold
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessApproved
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessDeclined
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessRequestSent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthRequired
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionCanceling
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionCompletedDetachedFromReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionDeclined
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionFailedDetachedFromReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionValidated
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionValidating
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.WaitingCardStatus

/**
 * Reducers for the transaction states of this reader. Each takes the current state and one action
 * and returns the next state. An action whose transaction id differs from the current
 * transaction's returns the state unchanged, so stale actions from an earlier transaction are
 * ignored.
 */
class DatecsReaderV2 : DatecsReader, MultiTransportReader {
    private val state: com.torlatro.sdk.commons.state.State<ReaderState>
    /**
     * Applies only while in a TransactionAuthorizerState for the same transaction id; any other
     * state, or a different id, falls through to the elvis and is returned unchanged.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFailed): ReaderState = (current as? TransactionAuthorizerState)?.takeIf { state -> state.transaction.id == failed.id }?.run {
        when (current) {
            is TransactionAuthFastContactlessRequestSent -> when {
                // A detached transaction always ends as failed-detached here, before isTxStopped
                // or sendAbort are checked.
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(info, stats, configuration, transaction, transactionConfig, failed.reason)
                // isTxStopped is carried over from TransactionAuthRequired when the request was
                // sent, so a stopped transaction is declined rather than canceled.
                current.isTxStopped -> TransactionDeclined(info, stats, configuration, transaction, transactionConfig, failed.reason)
                // With sendAbort the canceling state gets false and keeps transactionConfig; the
                // else branch passes true and null for it.
                failed.sendAbort -> TransactionCanceling(info, stats, configuration, transaction, failed.reason, false, null, transactionConfig)
                else -> TransactionCanceling(info, stats, configuration, transaction, failed.reason, true, null, null)
            }
            is TransactionAuthFastContactlessApproveOnHold -> when {
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(info, stats, configuration, transaction, transactionConfig, failed.reason)
                else -> TransactionDeclined(info, stats, configuration, transaction, transactionConfig, failed.reason)
            }
            is TransactionAuthFastContactlessApproved -> when {
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(info, stats, configuration, transaction, transactionConfig, failed.reason)
                else -> TransactionDeclined(info, stats, configuration, transaction, transactionConfig, failed.reason)
            }
            else -> when {
                // && binds tighter than ||, so this reads (TransactionAuthRequired && isTxStopped)
                // || TransactionAuthCanceled.
                current is TransactionAuthRequired && current.isTxStopped || current is TransactionAuthCanceled -> TransactionDeclined(info, stats, configuration, transaction, transactionConfig, failed.reason)
                else -> TransactionCanceling(info, stats, configuration, transaction, failed.reason, true, null)
            }
        }
    } ?: current
    /**
     * Only the Declined, ApproveOnHold and Approved fast contactless states go to failed-detached,
     * and only when detached. Every other authorizer state with a matching id, detached or not, is
     * declined.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFastContactlessFailed): ReaderState = (current as? TransactionAuthorizerState)?.takeIf { state -> state.transaction.id == failed.id }?.run {
        when {
            current is TransactionAuthFastContactlessDeclined && current.isDetachedFromReader
                    || current is TransactionAuthFastContactlessApproveOnHold && current.isDetachedFromReader
                    || current is TransactionAuthFastContactlessApproved && current.isDetachedFromReader -> TransactionFailedDetachedFromReader(info, stats, configuration, transaction, transactionConfig, failed.reason)
            else -> TransactionDeclined(info, stats, configuration, transaction, transactionConfig, failed.reason)
        }
    } ?: current
    /**
     * No transaction id check here. A repeated batch-done in TransactionAuthBatchDone, or one
     * arriving during OnlinePinEntrance, leaves the state as is. Any other state is handed to
     * throwIfConnected.
     */
    private fun reduce(current: ReaderState, done: Action.TransactionAuthorizerBatchDone): ReaderState {
        return when (current) {
            is TransactionAuthBatch -> TransactionAuthBatchDone(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig)
            is TransactionAuthBatchStandby -> TransactionAuthBatchDone(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig)
            is OnlinePinEntrance -> current
            is TransactionAuthBatchDone -> current
            else -> throwIfConnected(current, done)
        }
    }
    /**
     * The request is only accepted from TransactionAuthRequired for the same transaction.
     * isTxStopped is copied so a later authorizer failure can still decline instead of cancel.
     */
    private fun reduce(current: ReaderState, request: Action.TransactionAuthorizerFastContactLessRequest): ReaderState = when (current) {
        is TransactionAuthRequired -> when {
            current.transaction.id == request.id -> TransactionAuthFastContactlessRequestSent(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, isTxStopped = current.isTxStopped)
            else -> current
        }
        else -> current
    }
    /**
     * Only a FastContactlessCommandFailed state can be aborted. The result is always
     * failed-detached, with the abort's failure reason.
     */
    private fun reduce(current: ReaderState, abort: Action.TransactionAuthorizerFastContactlessAbort): ReaderState = when (current) {
        is TransactionAuthorizerState.FastContactlessCommandFailed -> when {
            current.transaction.id == abort.id -> TransactionFailedDetachedFromReader(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, abort.failureReason)
            else -> current
        }
        else -> current
    }
    /**
     * Reached only from FastContactlessDisplayApprovedMessageFailed. The transaction completes
     * without the reader, using the action's approved payload.
     */
    private fun reduce(current: ReaderState, reader: Action.TransactionAuthorizerFcCompletedDetachedFromReader): ReaderState = when (current) {
        is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed -> when {
            current.transaction.id == reader.id -> TransactionCompletedDetachedFromReader(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, reader.approvedPayload)
            else -> current
        }
        else -> current
    }
    /**
     * No transaction id check. A repeated action in the on-hold state, or one during
     * OnlinePinEntrance, is a no-op. The new state starts with false for its last flag.
     */
    private fun reduce(current: ReaderState, hold: Action.TransactionAuthorizerFastContactlessApproveOnHold): ReaderState = when (current) {
        is TransactionAuthBatch -> TransactionAuthFastContactlessApproveOnHold(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, hold.approvedPayload, false)
        is TransactionAuthBatchStandby -> TransactionAuthFastContactlessApproveOnHold(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, hold.approvedPayload, false)
        is OnlinePinEntrance -> current
        is TransactionAuthFastContactlessApproveOnHold -> current
        else -> throwIfConnected(current, hold)
    }
    /**
     * Mirrors the approve-on-hold reducer, but with the declined payload.
     */
    private fun reduce(current: ReaderState, hold: Action.TransactionAuthorizerFastContactlessDeclinedOnHold): ReaderState = when (current) {
        is TransactionAuthBatch -> TransactionAuthFastContactlessDeclinedOnHold(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, hold.declinedPayload, false)
        is TransactionAuthBatchStandby -> TransactionAuthFastContactlessDeclinedOnHold(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, hold.declinedPayload, false)
        is OnlinePinEntrance -> current
        is TransactionAuthFastContactlessDeclinedOnHold -> current
        else -> throwIfConnected(current, hold)
    }
    /**
     * A restart goes back to HasFinalAmount with restart.transaction, not the current one, and
     * drops transactionConfig. A detached transaction can't restart and fails instead.
     */
    private fun reduce(current: ReaderState, restart: Action.TransactionAuthorizerFastContactlessRestart): ReaderState = current.let { state ->
        when (state) {
            is TransactionAuthFastContactlessDeclined -> when (state.transaction.id) {
                restart.transaction.id -> when {
                    state.isDetachedFromReader -> TransactionFailedDetachedFromReader(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig, restart.failureReason)
                    else -> HasFinalAmount(state.info, state.stats, state.configuration, restart.transaction)
                }
                else -> state
            }
            else -> state
        }
    }
    /**
     * isDetachedFromReader is carried into TransactionValidated so later steps still know the
     * reader is detached.
     */
    private fun reduce(current: ReaderState, validated: Action.SetTransactionValidated): ReaderState = when (current) {
        is TransactionValidating -> when {
            current.transaction.id == validated.id -> TransactionValidated(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, validated.payload, current.isDetachedFromReader)
            else -> current
        }
        else -> current
    }
    /**
     * Same rule as the fast contactless restart. HasFinalAmount takes the action's transaction,
     * and a detached transaction fails instead of restarting.
     */
    private fun reduce(current: ReaderState, restart: Action.TransactionValidationRestart): ReaderState = when (current) {
        is TransactionValidating -> when {
            current.transaction.id == restart.transaction.id -> when {
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, restart.failureReason)
                else -> HasFinalAmount(current.info, current.stats, current.configuration, restart.transaction)
            }
            else -> current
        }
        else -> current
    }
    /**
     * No transaction id check. Only TransactionValidated or a fast contactless approval may
     * require a signature; any other state goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, signature: Action.TransactionRequireSignature): ReaderState = when (current) {
        is TransactionValidated -> SignatureCollecting(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, signature.merchantInfo, signature.payload, signature.message)
        is TransactionAuthFastContactlessApproved -> SignatureCollecting(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, signature.merchantInfo, signature.payload, signature.message)
        else -> throwIfConnected(current, signature)
    }
    private fun reduce(current: ReaderState, collected: Action.TransactionSignatureCollected): ReaderState = when (current) {
        is SignatureCollecting -> when {
            // merchantInfo and payload come from the collecting state; only the signature comes
            // from the action.
            current.transaction.id == collected.id -> SignatureCollected(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.merchantInfo, current.payload, collected.signature, false)
            else -> current
        }
        else -> current
    }
    /**
     * Matches any TransactionSignatureCollectorState, not only SignatureCollecting, so a failure
     * after collection also declines.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionSignatureFailed): ReaderState = when (current) {
        is TransactionSignatureCollectorState -> when {
            current.transaction.id == failed.id -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, failed.reason)
            else -> current
        }
        else -> current
    }
    /**
     * state and current are the same object; the let/run wrappers do not change the result.
     */
    private fun reduce(current: ReaderState, failed: Action.SetValidationFailed): ReaderState = current.let { state ->
        state.run {
            when {
                // Only a validating state for the same transaction can fail validation. Detached
                // transactions become failed-detached, others are declined.
                current is TransactionValidating && current.transaction.id == failed.id -> when {
                    current.isDetachedFromReader -> TransactionFailedDetachedFromReader(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, failed.reason)
                    else -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, failed.reason)
                }
                else -> state
            }
        }
    }
    /**
     * The card status is only queried once the approved message has been shown.
     */
    private fun reduce(current: ReaderState, status: Action.GetCardStatus): ReaderState = when(current){
        is ApprovedMessageShown -> when(current.transaction.id){
            status.transactionId -> WaitingCardStatus(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
            else -> current
        }
        else -> current
    }
    /**
     * The transaction id is taken from the action's command, and the command is stored in the new
     * state.
     */
    private fun reduce(current: ReaderState, message: Action.ShowRemoveCardMessage): ReaderState = when (current) {
        is RemoveCardState.CardStatus -> when (current.transaction.id) {
            message.command.transactionId -> ShowingRemoveCardMessage(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload, message.command)
            else -> current
        }
        else -> current
    }
    /**
     * Card removal is accepted from three states: card present, approved message shown, and
     * remove-card message shown. Each keeps the payload.
     */
    private fun reduce(current: ReaderState, card: Action.RemoveCard): ReaderState = when (current) {
        is CardPresentStatus -> when(current.transaction.id){
            card.transactionId -> CardIsRemoved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
            else -> current
        }
        is ApprovedMessageShown -> when(current.transaction.id){
            card.transactionId -> CardIsRemoved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
            else -> current
        }
        is RemoveCardMessageShown -> when(current.transaction.id){
            card.transactionId -> CardIsRemoved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
            else -> current
        }
        else -> current
    }
    private fun reduce(current: ReaderState, message: Action.ShowApprovedMessage): ReaderState = current.let { state ->
        state.run {
            when {
                // isFastContactlessTx is passed through so the display state keeps the fast
                // contactless marker.
                current is TransactionApproved && current.transaction.id == message.transactionId -> DisplayApprovedMessage(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload, message.message, isFastContactlessTx = current.isFastContactlessTx)
                else -> state
            }
        }
    }
    private fun reduce(current: ReaderState, shown: Action.SetApprovedMessageShown): ReaderState = current.let { state ->
        state.run {
            when {
                // Checked first. The next line also accepts any TransactionReaderStates.Approved
                // with the same id, so the message can be marked shown without passing through
                // ShowingApprovedMessage.
                current is ShowingApprovedMessage && current.transaction.id == shown.transactionId -> ApprovedMessageShown(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                current is TransactionReaderStates.Approved && current.transaction.id == shown.transactionId -> ApprovedMessageShown(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                else -> state
            }
        }
    }
}
