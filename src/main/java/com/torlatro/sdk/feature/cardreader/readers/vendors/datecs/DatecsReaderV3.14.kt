package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import java.util.UUID

public class DatecsReaderV3(
    override val state: State<ReaderState>,
) : DatecsReader,
    MultiTransportReader {

    /**
     * Every input that moves the reader between states is an Action. Because the class is sealed,
     * a `when` over actions can be exhaustive without an else branch. These are plain classes, not
     * data classes, so equals compares identity and two actions with the same id are never equal.
     */
    public sealed class Action {

        /**
         * The constructor is internal, so code outside this module can read these fields but
         * cannot create the action.
         */
        public class TransactionAuthorizerFastContactlessRestart internal constructor(
            public val transaction: TransactionInfo,
            public val failureReason: TransactionFailureReason,
        ) : Action() {

            /**
             * The failure reason is not printed; the text depends on the toString of
             * TransactionInfo.
             */
            override fun toString() = "TransactionAuthorizerFastContactlessRestart[$transaction]"
        }

        public class TransactionAuthorizerFastContactlessAbort internal constructor(
            public val id: UUID,
            public val failureReason: TransactionFailureReason,
        ) : Action() {

            override fun toString() = "TransactionAuthorizerFastContactlessAbort[$id]"
        }

        /**
         * The approved payload is left out of toString, which shows only the id.
         */
        public class TransactionAuthorizerFcCompletedDetachedFromReader internal constructor(
            public val id: UUID,
            public val approvedPayload: TransactionApprovedPayload,
        ) : Action() {

            override fun toString() = "TransactionAuthorizerFcCompletedDetachedFromReader[$id]"
        }

        public class TransactionAuthorizerFastContactlessFailed internal constructor(
            public val id: UUID,
            public val reason: TransactionFailureReason,
        ) : Action() {

            override fun toString() = "TransactionAuthorizerFastContactlessFailed[$id]"
        }

        public class SetTransactionValidated internal constructor(
            val id: UUID,
            val payload: TransactionApprovedPayload,
        ) : Action() {

            override fun toString() = "SetTransactionValidated[$id]"
        }

        public class SetValidationFailed internal constructor(
            val id: UUID,
            val reason: TransactionFailureReason,
        ) : Action() {

            override fun toString() = "SetValidationFailed[$id]"
        }

        public class TransactionValidationRestart internal constructor(
            public val transaction: TransactionInfo,
            public val failureReason: TransactionFailureReason,
        ) : Action() {

            override fun toString() = "TransactionValidationRestart[$transaction]"
        }

        /**
         * Only the id is printed. The message, merchant info, payload and prompt never appear in
         * toString, or in the text of UnexpectedActionForState.
         */
        public class TransactionRequireSignature internal constructor(
            public val id: UUID,
            public val message: String,
            public val merchantInfo: MerchantInfo,
            public val payload: TransactionApprovedPayload,
            public val readerPrompt: ReaderPrompt,
        ) : Action() {

            override fun toString() = "TransactionRequireSignature[$id]"
        }

        /**
         * The signature is left out of the string form, which holds just the id.
         */
        public class TransactionSignatureCollected internal constructor(
            public val id: UUID,
            public val signature: Signature,
        ) : Action() {

            override fun toString() = "TransactionSignatureCollected[$id]"
        }

        public class TransactionSignatureFailed internal constructor(
            public val id: UUID,
            public val reason: TransactionFailureReason,
        ) : Action() {

            override fun toString() = "TransactionSignatureFailed[$id]"
        }

        public class GetCardStatus internal constructor(
            public val transactionId: UUID,
        ) : Action() {

            override fun toString() = "GetCardStatus[$transactionId]"
        }

        /**
         * There is no id here, so every instance of this action prints the same text.
         */
        public class ShowRemoveCardMessage internal constructor(
            public val command: RemoveCardCommand.ShowRemoveCardMessage,
        ) : Action() {

            override fun toString() = "ShowRemoveCardMessage"
        }

        public class RemoveCard internal constructor(
            public val transactionId: UUID,
        ) : Action() {

            override fun toString() = "RemoveCard[$transactionId]"
        }

        public class ShowApprovedMessage internal constructor(
            public val transactionId: UUID,
            public val message: String,
            public val readerPrompt: ReaderPrompt,
        ) : Action() {

            override fun toString() = "ShowApprovedMessage[$transactionId]"
        }

        public class SetApprovedMessageShown internal constructor(
            public val transactionId: UUID,
        ) : Action() {

            override fun toString() = "SetApprovedMessageShown[$transactionId]"
        }

        public class ShowThankYouMessage internal constructor(
            public val transactionId: UUID,
            public val message: String,
            public val readerPrompt: ReaderPrompt,
        ) : Action() {

            override fun toString() = "ShowThankYouMessage[$transactionId]"
        }

        public class ShowPaymentCanceledMessage internal constructor(
            public val transactionId: UUID,
            public val message: String,
            public val readerPrompt: ReaderPrompt,
        ) : Action() {

            override fun toString() = "ShowPaymentCanceledMessage[$transactionId]"
        }

        public class CompleteTransaction internal constructor(
            public val transactionId: UUID,
        ) : Action() {

            override fun toString() = "CompleteTransaction[$transactionId]"
        }

        public class CancelTransaction internal constructor(
            public val transactionId: UUID,
            public val reason: TransactionFailureReason,
        ) : Action() {

            override fun toString() = "CancelTransaction[$transactionId]"
        }

        /**
         * A single shared instance with no data, matched in a `when` with `StopTransaction ->` or
         * `==`.
         */
        public object StopTransaction : Action() {

            override fun toString() = "StopTransaction"
        }

        public class SetUpdating internal constructor(
            public val message: String,
            public val readerPrompt: ReaderPrompt,
        ) : Action() {

            override fun toString() = "SetUpdating"
        }

        public class UpdateRunCommand internal constructor(
            public val command: ParametrisedCommand.Builder,
        ) : Action() {

            override fun toString() = "UpdateRunCommand"
        }

        /**
         * The command list is kept as passed in, and toString prints neither the commands nor the
         * context.
         */
        public class UpdateSetInProgress(val commands: List<ParametrisedCommand>, val context: DatecsSoftwareUpdater.UpdateContext) : Action() {

            override fun toString() = "UpdateSetInProgress"
        }

        /**
         * The error is not included in toString, so a log line shows only the action name.
         */
        public class UpdateSetFailed(val error: UpdateReaderError) : Action() {

            override fun toString() = "UpdateSetFailed"
        }

        public object UpdateSetBatch : Action() {

            override fun toString() = "UpdateSetBatch"
        }

        public object UpdateRestart : Action() {

            override fun toString() = "UpdateRestart"
        }

        public class UpdateSetRebooting(val command: ParametrisedCommand.Builder) : Action() {

            override fun toString() = "UpdateSetRebooting"
        }

        public object UpdateReconnect : Action() {

            override fun toString() = "UpdateReconnect"
        }

        public object UpdateRebootTimeout : Action() {

            override fun toString() = "UpdateRebootTimeout"
        }
    }

    /**
     * Extends AssertionError, which is an Error rather than an Exception, so a `catch (e:
     * Exception)` will not stop it. The message is built from the action's toString, so it only
     * ever shows the ids those methods print.
     */
    public class UnexpectedActionForState(
        state: ReaderState,
        action: Action,
    ) : AssertionError("Action $action is not supported in state $state")

    /**
     * Also an AssertionError, not an Exception, so a `catch (e: Exception)` lets it through. The
     * text relies on the command's and the state's own toString.
     */
    public class UnexpectedResponseForState(
        state: ReaderState,
        command: CroneCommand,
    ) : AssertionError("Command $command is not expected in state $state")
}
