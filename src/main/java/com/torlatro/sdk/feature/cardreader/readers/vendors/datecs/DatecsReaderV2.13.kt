package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import java.util.UUID

class DatecsReaderV2(
    private val state: State<ReaderState>
) : DatecsReader, MultiTransportReader {

    // Actions handled by the reader; their string forms carry only the type and the id
    sealed class Action {

        /**
         * Both payloads default to null, so a batch can be built with neither; nothing in this
         * class requires one of them to be set.
         */
        class TransactionAuthorizerBatch(
            val id: UUID,
            val commands: List<ParametrisedCommand>,
            val transactionConfig: TransactionConfig,
            val approvedPayload: TransactionApprovedPayload? = null,
            val declinedPayload: TransactionDeclinedPayload? = null
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerBatch[$id]"
        }

        class TransactionAuthorizerBatchDone(val id: UUID) : Action() {
            override fun toString(): String = "TransactionAuthorizerBatchDone[$id]"
        }

        class TransactionAuthorizerRunCommand(
            val id: UUID,
            val command: ParametrisedCommand.Builder
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerRunCommand[$id]"
        }

        /**
         * sendAbort defaults to false, so an abort is sent only when the sender asks for it
         * explicitly.
         */
        class TransactionAuthorizerFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
            val sendAbort: Boolean = false
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFailed[$id]"
        }

        class TransactionAuthorizerFastContactLessRequest(
            val id: UUID
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactLessRequest[$id]"
        }

        class TransactionAuthorizerFastContactlessApproveOnHold(
            val id: UUID,
            val approvedPayload: TransactionApprovedPayload
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessApproveOnHold[$id]"
        }

        class TransactionAuthorizerFastContactlessDeclinedOnHold(
            val id: UUID,
            val declinedPayload: TransactionDeclinedPayload
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessDeclinedOnHold[$id]"
        }

        class TransactionAuthorizerFastContactlessRestart(
            val transaction: TransactionInfo,
            val failureReason: TransactionFailureReason
        ) : Action() {
            /**
             * This action has no id field of its own, so the transaction's id is used in the
             * string form.
             */
            override fun toString(): String = "TransactionAuthorizerFastContactlessRestart[${transaction.id}]"
        }

        class TransactionAuthorizerFastContactlessAbort(
            val id: UUID,
            val failureReason: TransactionFailureReason
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessAbort[$id]"
        }

        class TransactionAuthorizerFcCompletedDetachedFromReader(
            val id: UUID,
            val approvedPayload: TransactionApprovedPayload
        ): Action() {
            override fun toString(): String = "TransactionAuthorizerFcCompletedDetachedFromReader[$id]"
        }

        class TransactionAuthorizerFastContactlessFailed(
            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessFailed[$id]"
        }

        class SetTransactionValidated(
            val id: UUID,
            val payload: TransactionApprovedPayload
        ) : Action() {
            override fun toString(): String = "SetTransactionValidated[$id]"
        }

        class SetValidationFailed(
            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString(): String = "SetValidationFailed[$id]"
        }

        class TransactionValidationRestart(
            val transaction: TransactionInfo,
            val failureReason: TransactionFailureReason
        ) : Action() {
            /**
             * The id shown comes from the transaction, because this action carries the whole
             * TransactionInfo rather than an id.
             */
            override fun toString(): String = "TransactionValidationRestart[${transaction.id}]"
        }

        class TransactionRequireSignature(
            val id: UUID,
            val message: String,
            val merchantInfo: MerchantInfo,
            val payload: TransactionApprovedPayload
        ) : Action() {
            override fun toString(): String = "TransactionRequireSignature[$id]"
        }

        class TransactionSignatureCollected(
            val id: UUID,
            val signature: Signature
        ) : Action() {
            override fun toString(): String = "TransactionSignatureCollected[$id]"
        }

        class TransactionSignatureFailed(
            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString(): String = "TransactionSignatureFailed[$id]"
        }

        class GetCardStatus(
            val transactionId: UUID
        ) : Action() {
            override fun toString(): String = "GetCardStatus[$transactionId]"
        }

        class ShowRemoveCardMessage(
            val command: RemoveCardCommand.ShowRemoveCardMessage
        ) : Action() {
            /**
             * This action holds no transaction id, so its string form is the type name alone.
             */
            override fun toString(): String = "ShowRemoveCardMessage"
        }

        class RemoveCard(
            val transactionId: UUID
        ) : Action() {
            override fun toString(): String = "RemoveCard[$transactionId]"
        }

        class ShowApprovedMessage(
            val transactionId: UUID,
            val message: String
        ) : Action() {
            override fun toString(): String = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShown(val transactionId: UUID) : Action() {
            override fun toString(): String = "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessage(
            val transactionId: UUID,
            val message: String
        ) : Action() {
            override fun toString(): String = "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessage(
            val transactionId: UUID,
            val message: String
        ) : Action() {
            override fun toString(): String = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransaction(val transactionId: UUID) : Action() {
            override fun toString(): String = "CompleteTransaction[$transactionId]"
        }

        class CancelTransaction(
            val transactionId: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString(): String = "CancelTransaction[$transactionId]"
        }

        /**
         * A single shared instance with no data; checks against it match by identity.
         */
        object StopTransaction : Action() {
            override fun toString(): String = "StopTransaction"
        }

        class SetUpdating(val message: String) : Action() {
            /**
             * The message text is kept out of the string form, like the other payloads.
             */
            override fun toString(): String = "SetUpdating"
        }

        /**
         * Update actions carry no transaction id, so their string forms are the type name only.
         */
        class UpdateRunCommand(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString(): String = "UpdateRunCommand"
        }

        class UpdateSetInProgress(
            val commands: List<ParametrisedCommand>,
            val context: DatecsSoftwareUpdater.UpdateContext
        ) : Action() {
            override fun toString(): String = "UpdateSetInProgress"
        }

        class UpdateSetFailed(
            val error: UpdateReaderError
        ) : Action() {
            override fun toString(): String = "UpdateSetFailed"
        }

        /**
         * UpdateSetBatch, UpdateRestart, UpdateReconnect and UpdateRebootTimeout are data-free
         * singletons, so each exists only once.
         */
        object UpdateSetBatch : Action() {
            override fun toString(): String = "UpdateSetBatch"
        }

        object UpdateRestart : Action() {
            override fun toString(): String = "UpdateRestart"
        }

        class UpdateSetRebooting(
            val command: ParametrisedCommand.Builder
        ) : Action() {
            override fun toString(): String = "UpdateSetRebooting"
        }

        object UpdateReconnect : Action() {
            override fun toString(): String = "UpdateReconnect"
        }

        object UpdateRebootTimeout : Action() {
            override fun toString(): String = "UpdateRebootTimeout"
        }

    }

    /**
     * Subclasses AssertionError, so they are Errors rather than Exceptions and a catch of
     * Exception lets them pass. The message uses the action's toString, so only its type and id
     * appear, never its payload.
     */
    class UnexpectedActionForState(state: ReaderState, action: Action) : AssertionError("Action $action is not supported in state $state")
    /**
     * Also an AssertionError, which a catch of Exception does not stop; the message shows the
     * command's string form and the reader state.
     */
    class UnexpectedResponseForState(state: ReaderState, command: CroneCommand) : AssertionError("Command $command is not expected in state $state")
}
