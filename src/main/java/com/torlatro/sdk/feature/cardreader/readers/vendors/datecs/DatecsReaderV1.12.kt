package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.UUID

/**
 * The transport's replies arrive as lists of byte arrays, which is the shape of the response and
 * result fields carried by the actions below.
 */
internal class DatecsReaderV1(
    private val readerModel: ReaderModel,
    private val monitor: Monitor,
    private val transport: Transport<List<ByteArray>>,
    private val scopeLive: LiveScope,
    private val publicConfiguration: DatecsConfiguration,
    private val adapter: AdapterV1
) : DatecsReader {
    // Actions driving the reader's state machine; toString keeps payload data out of logs.
    sealed class Action {
        /**
         * Only the UUID reaches the log. The user-facing message and the gratuity error stay out
         * of it.
         */
        class ShowGratuityErrorMessage(
            val id: UUID,
            val message: String,
            val error: GratuityValueError
        ) : Action() {
            override fun toString(): String = "ShowGratuityErrorMessage[$id]"
        }

        /**
         * These are plain classes rather than data classes, so equality is by reference. Two
         * actions built with the same id and reason are not equal.
         */
        class CancelGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "CancelGratuity[$id]"
        }

        class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "FailGratuity[$id]"
        }

        class FailInstallment(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "FailInstallment[$id]"
        }

        /**
         * The response holds the reader's raw reply frames. Leaving them and the config out of
         * toString keeps those bytes out of logs.
         */
        class RequestAuth(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) :
            Action() {
            override fun toString(): String = "RequestAuth[$id]"
        }

        class RequestValidation(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) :
            Action() {
            override fun toString(): String = "RequestValidation[$id]"
        }

        /**
         * Prints neither the descriptor bytes nor their count, so the log cannot tell an empty
         * list from a full one.
         */
        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString(): String = "SetHasDescriptors"
        }

        class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "DescriptorFetcherFailed"
        }

        /**
         * The context string is dropped as well, so batch results from different contexts produce
         * identical log lines.
         */
        class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) :
            Action() {
            override fun toString(): String = "ConfigurationBatchResult"
        }

        class ConfigurationBatch(val commands: List<ParametrisedCommand>, val context: String) :
            Action() {
            override fun toString(): String = "ConfigurationBatch"
        }

        class FinishConfigurationCommand(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported
        ) : Action() {
            override fun toString(): String = "FinishConfigurationCommand"
        }

        class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) :
            Action() {
            override fun toString(): String = "ConfigurationFailed"
        }

        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString(): String = "ConfigurationDone"
        }

        class TransactionAuthorizerBatchDone(
            val id: UUID
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerBatchDone[$id]"
        }

        class TransactionAuthorizerRunCommand(
            val id: UUID,
            val command: ParametrisedCommand.Builder
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerRunCommand[$id]"
        }

        class UpdateTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "UpdateTransaction"
        }

        class InitTransaction(val command: ParametrisedCommand.Builder, val context: String) :
            Action() {
            override fun toString(): String = "InitTransaction"
        }

        /**
         * Both payloads default to null, so a batch can be built from id, commands and config
         * alone. Nothing here stops both payloads being set at once.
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

        /**
         * This action carries no data, so it is a singleton and every use refers to the same
         * instance.
         */
        object SetNotConfiguredState : Action() {
            override fun toString(): String = "SetNotConfiguredState"
        }

        class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) :
            Action() {
            /**
             * Unlike the other failure actions, this one prints its error. Whatever the error's
             * own toString yields ends up in logs, while the message stays out.
             */
            override fun toString(): String = "UpdateDescriptorsFailed [$error]"
        }

        class SetWaitingForAmount(val message: String) : Action() {
            override fun toString(): String = "SetWaitingForAmount"
        }

        class DescriptorFetcherBatch(
            val commands: List<ParametrisedCommand>,
        ) : Action() {
            override fun toString(): String = "DescriptorFetcherBatch"
        }

        class InitTransactionFailed(
            val reason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "InitTransactionFailed"
        }

        class UpdateDescriptorsBatch(val context: String, val commands: List<ParametrisedCommand>) :
            Action() {
            override fun toString(): String = "UpdateDescriptorsBatch"
        }

        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString(): String = "UpdateDescriptorsDone"
        }

        class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) :
            Action() {
            override fun toString(): String = "TransactionApproved[$id]"
        }

        /**
         * This action has no id of its own, so its log tag borrows transaction.id to line up with
         * the id-tagged transaction actions. Percentage limit, cents flag and command are left
         * out.
         */
        class RequestGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val command: ParametrisedCommand.Builder,
        ) :
            Action() {
            override fun toString(): String = "RequestGratuity[${transaction.id}]"
        }

        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
            override fun toString(): String = "SelectInstallment[$id]"
        }

        /**
         * The offered options and the message are omitted, so the log shows that a choice was
         * awaited but not what was offered.
         */
        class WaitForInstallment(val id: UUID, val options: List<InstallmentOption>, val message: String) :
            Action() {
            override fun toString(): String = "WaitForInstallment[$id]"
        }

        class SetFinalAmount(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "SetFinalAmount[${transaction.id}]"
        }

        class SetGratuityValue(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "SetGratuityValue[${transaction.id}]"
        }

        class SetReady(val message: String) : Action() {
            override fun toString(): String = "SetReady"
        }

        class StartTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "StartTransaction[${transaction.id}]"
        }
    }

}
