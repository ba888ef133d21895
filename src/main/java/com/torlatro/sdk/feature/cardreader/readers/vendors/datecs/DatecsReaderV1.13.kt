package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import java.util.UUID

// The reader's action types, which describe the work the reader is asked to do, and the
// errors raised when an action or response does not fit the current state.
class DatecsReaderV1(
    private val state: State<ReaderState>
) : DatecsReader {
    /**
     * Sealed, so a `when` over Action must cover every subclass, and adding a subclass forces
     * every such `when` to handle it. Each toString prints the class name plus at most one
     * transaction id, e.g. "RemoveCard[<uuid>]".
     */
    sealed class Action {
        /**
         * sendAbort defaults to false, so senders that omit it get no abort request.
         */
        class TransactionAuthorizerFailed(val id: UUID, val reason: TransactionFailureReason, val sendAbort: Boolean = false) : Action() {
            override fun toString() = buildString {
                append("TransactionAuthorizerFailed[")
                append(id)
                append(']')
            }
        }

        class TransactionAuthorizerFastContactLessRequest(val id: UUID) : Action() {
            override fun toString() = buildString {
                append("TransactionAuthorizerFastContactLessRequest[")
                append(id)
                append(']')
            }
        }
        class TransactionAuthorizerFastContactlessApproveOnHold(
            val id: UUID, val approvedPayload: TransactionApprovedPayload
        ) : Action() {
            override fun toString() = buildString {
                append("TransactionAuthorizerFastContactlessApproveOnHold[")
                append(id)
                append(']')
            }
        }
        class TransactionAuthorizerFastContactlessDeclinedOnHold(
            val id: UUID, val declinedPayload: TransactionDeclinedPayload
        ) : Action() {
            override fun toString() = buildString {
                append("TransactionAuthorizerFastContactlessDeclinedOnHold[")
                append(id)
                append(']')
            }
        }
        /**
         * This carries the whole TransactionInfo rather than just an id, so the restart has the
         * full transaction to work from. toString still prints only transaction.id.
         */
        class TransactionAuthorizerFastContactlessRestart(
            val transaction: TransactionInfo, val failureReason: TransactionFailureReason
        ) : Action() {
            override fun toString() = buildString {
                append("TransactionAuthorizerFastContactlessRestart[")
                append(transaction.id)
                append(']')
            }
        }

        class TransactionAuthorizerFastContactlessAbort(val id: UUID, val failureReason: TransactionFailureReason) : Action() {
            override fun toString() = buildString {
                append("TransactionAuthorizerFastContactlessAbort[")
                append(id)
                append(']')
            }
        }

        class TransactionAuthorizerFcCompletedDetachedFromReader(val id: UUID, val approvedPayload: TransactionApprovedPayload) : Action() {
            override fun toString() = buildString {
                append("TransactionAuthorizerFcCompletedDetachedFromReader[")
                append(id)
                append(']')
            }
        }

        class TransactionAuthorizerFastContactlessFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = buildString {
                append("TransactionAuthorizerFastContactlessFailed[")
                append(id)
                append(']')
            }
        }

        class SetTransactionValidated(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
            override fun toString() = buildString {
                append("SetTransactionValidated[")
                append(id)
                append(']')
            }
        }

        class SetValidationFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = buildString {
                append("SetValidationFailed[")
                append(id)
                append(']')
            }
        }
        /**
         * Like the fast contactless restart, this keeps the full TransactionInfo and the failure
         * reason. Only the id is logged.
         */
        class TransactionValidationRestart(val transaction: TransactionInfo, val failureReason: TransactionFailureReason) : Action() {
            override fun toString() = buildString {
                append("TransactionValidationRestart[")
                append(transaction.id)
                append(']')
            }
        }

        class TransactionRequireSignature(
            val id: UUID,
            val message: String,
            val merchantInfo: MerchantInfo,
            val payload: TransactionApprovedPayload
        ) : Action() {
            /**
             * The message, merchant info and approved payload are left out of the string, so
             * logging this action prints only the name and id.
             */
            override fun toString() = buildString {
                append("TransactionRequireSignature[")
                append(id)
                append(']')
            }
        }

        /**
         * The collected signature is kept out of toString; only the id is printed.
         */
        class TransactionSignatureCollected(val id: UUID, val signature: Signature) : Action() {
            override fun toString() = buildString {
                append("TransactionSignatureCollected[")
                append(id)
                append(']')
            }
        }

        class TransactionSignatureFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = buildString {
                append("TransactionSignatureFailed[")
                append(id)
                append(']')
            }
        }

        class GetCardStatus(val transactionId: UUID) : Action() {
            override fun toString() = buildString {
                append("GetCardStatus[")
                append(transactionId)
                append(']')
            }
        }

        /**
         * toString is a fixed name because the wrapped command has no id field here.
         */
        class ShowRemoveCardMessage(val command: RemoveCardCommand.ShowRemoveCardMessage) : Action() {
            override fun toString() = "ShowRemoveCardMessage"
        }

        class RemoveCard(val transactionId: UUID) : Action() {
            override fun toString() = buildString {
                append("RemoveCard[")
                append(transactionId)
                append(']')
            }
        }

        class ShowApprovedMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = buildString {
                append("ShowApprovedMessage[")
                append(transactionId)
                append(']')
            }
        }

        class SetApprovedMessageShown(val transactionId: UUID) : Action() {
            override fun toString() = buildString {
                append("SetApprovedMessageShown[")
                append(transactionId)
                append(']')
            }
        }

        class ShowThankYouMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = buildString {
                append("ShowThankYouMessage[")
                append(transactionId)
                append(']')
            }
        }

        class ShowPaymentCanceledMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = buildString {
                append("ShowPaymentCanceledMessage[")
                append(transactionId)
                append(']')
            }
        }

        class CompleteTransaction(val transactionId: UUID) : Action() {
            override fun toString() = buildString {
                append("CompleteTransaction[")
                append(transactionId)
                append(']')
            }
        }

        class CancelTransaction(val transactionId: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = buildString {
                append("CancelTransaction[")
                append(transactionId)
                append(']')
            }
        }

        /**
         * A singleton with no transaction id, so it applies to whatever transaction the current
         * state holds.
         */
        object StopTransaction: Action() {
            override fun toString() = "StopTransaction"
        }

        /**
         * The message is left out of toString, so only the name appears in logs.
         */
        class SetUpdating(val message: String) : Action() {
            override fun toString() = "SetUpdating"
        }

        class UpdateRunCommand(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "UpdateRunCommand"
        }

        /**
         * This holds both the command list and the updater context. toString prints neither, so
         * logs show only that the update is in progress.
         */
        class UpdateSetInProgress(
            val commands: List<ParametrisedCommand>,
            val context: DatecsSoftwareUpdater.UpdateContext
        ) : Action() {
            override fun toString() = "UpdateSetInProgress"
        }

        /**
         * The error is not part of toString, so a log line of this action shows only its name.
         */
        class UpdateSetFailed(val error: UpdateReaderError) : Action() {
            override fun toString() = "UpdateSetFailed"
        }

        object UpdateSetBatch : Action() {
            override fun toString() = "UpdateSetBatch"
        }

        object UpdateRestart : Action() {
            override fun toString() = "UpdateRestart"
        }

        /**
         * Like UpdateRunCommand, this carries a command builder rather than a built command, and
         * toString prints only the name.
         */
        class UpdateSetRebooting(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "UpdateSetRebooting"
        }

        object UpdateReconnect : Action() {
            override fun toString() = "UpdateReconnect"
        }

        object UpdateRebootTimeout : Action() {
            override fun toString() = "UpdateRebootTimeout"
        }
    }

    /**
     * This extends AssertionError, which is an Error rather than an Exception, so a catch of
     * Exception does not catch it. The message embeds the action's toString, so it shows only the
     * action name and transaction id, never the payload.
     */
    class UnexpectedActionForState(state: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * This reports a Crone response that arrives in a state that is not waiting for it. Like
     * UnexpectedActionForState, it is an Error, so catch blocks for Exception let it through.
     */
    class UnexpectedResponseForState(state: ReaderState, command: CroneCommand) :
        AssertionError("Command $command is not expected in state $state")

}
