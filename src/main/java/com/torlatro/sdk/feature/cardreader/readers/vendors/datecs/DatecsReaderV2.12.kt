package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.UUID

internal class DatecsReaderV2 :
    DatecsReader,
    MultiTransportReader {

    /**
     * Every action overrides toString with a fixed name, so printing one never shows its ByteArray
     * payloads, commands, messages or configuration. Actions tied to a transaction add only its
     * id. These are plain classes, not data classes, so two actions with equal fields are still
     * unequal.
     */
    sealed class Action {

        object Connect : Action() {
            override fun toString() = "Connect"
        }

        object Connected : Action() {
            override fun toString() = "Connected"
        }

        /**
         * The toString omits cnData, so the bytes never appear when this action is printed.
         */
        class AwaitingRx(val cnData: ByteArray) : Action() {
            override fun toString() = "AwaitingRx"
        }

        object WakeUp : Action() {
            override fun toString() = "WakeUp"
        }

        class SendWakeupChain(val data: ByteArray) : Action() {
            override fun toString() = "SendWakeupChain"
        }

        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }

        object DisconnectTransport : Action() {
            override fun toString() = "DisconnectTransport"
        }

        class Request(val command: ReaderCommand) : Action() {
            override fun toString() = "Request"
        }

        /**
         * Carries both the sent command and the reply so the reply can be handled together with
         * the request that produced it.
         */
        class Response(val request: CroneCommand, val response: CroneCommand) : Action() {
            override fun toString() = "Response"
        }

        class SetEncryption(val encryption: ChannelEncryption) : Action() {
            override fun toString() = "SetEncryption"
        }

        object SetKeyIsInvalid : Action() {
            override fun toString() = "SetKeyIsInvalid"
        }

        object CommandTimeout : Action() {
            override fun toString() = "CommandTimeout"
        }

        object CommandNotSent : Action() {
            override fun toString() = "CommandNotSent"
        }

        object CheckSleep : Action() {
            override fun toString() = "CheckSleep"
        }

        class ConfigurationStart(
            val message: String,
            val context: ReaderConfigurator.ConfigurationContext
        ) : Action() {
            override fun toString() = "StartConfiguration"
        }

        class ConfigurationBatch(val commands: List<ParametrisedCommand>, val context: String) :
            Action() {
            override fun toString() = "ConfigurationBatch"
        }

        class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) :
            Action() {
            override fun toString() = "ConfigurationBatchResult"
        }

        class FinishConfigurationCommand(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported
        ) : Action() {
            override fun toString() = "FinishConfigurationCommand"
        }

        class ConfigurationFailed(
            val error: ReaderConfigurator.Error,
            val message: String
        ) : Action() {
            override fun toString() = "ConfigurationFailed"
        }

        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString() = "ConfigurationDone"
        }

        object SetNotConfiguredState : Action() {
            override fun toString() = "SetNotConfiguredState"
        }

        class UpdateDescriptorsBatch(
            val context: String,
            val commands: List<ParametrisedCommand>
        ) : Action() {
            override fun toString() = "UpdateDescriptorsBatch"
        }

        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString() = "UpdateDescriptorsDone"
        }

        class UpdateDescriptorsFailed(
            val error: ReaderConfigurator.Error,
            val message: String
        ) : Action() {
            override fun toString() = "UpdateDescriptorsFailed"
        }

        /**
         * SetReady, SetWaitingForAmount, UpdateReconnect and UpdateRebootTimeout keep the default
         * toString, so when printed they show the class name and an identity hash rather than a
         * fixed label.
         */
        class SetReady(
            val message: String
        ) : Action()

        class SetWaitingForAmount(val message: String) : Action()

        /**
         * Only the transaction id is printed. The rest of TransactionInfo stays out of the string.
         */
        class StartTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString() = "StartTransaction[${transaction.id}]"
        }

        class TransactionApproved(
            val id: UUID,
            val payload: TransactionApprovedPayload
        ) : Action() {
            override fun toString() = "TransactionApproved[$id]"
        }

        class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() {
            override fun toString() = "DescriptorFetcherBatch"
        }

        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString() = "SetHasDescriptors"
        }

        class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString() = "DescriptorFetcherFailed"
        }

        /**
         * The max percentage, the cents flag and the command builder are all omitted from
         * toString, so only the id identifies the request when printed.
         */
        class RequestGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val command: ParametrisedCommand.Builder
        ) : Action() {
            override fun toString() = "RequestGratuity[${transaction.id}]"
        }

        class ShowGratuityErrorMessage(
            val id: UUID,
            val message: String,
            val error: GratuityValueError
        ) : Action() {
            override fun toString() = "ShowGratuityErrorMessage[$id]"
        }

        class CancelGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "CancelGratuity[$id]"
        }

        class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "FailGratuity[$id]"
        }

        class SetGratuityValue(val transaction: TransactionInfo) : Action() {
            override fun toString() = "SetGratuityValue[${transaction.id}]"
        }

        class SetFinalAmount(val transaction: TransactionInfo) : Action() {
            override fun toString() = "SetFinalAmount[${transaction.id}]"
        }

        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
            override fun toString() = "SelectInstallment[$id]"
        }

        class WaitForInstallment(
            val id: UUID,
            val options: List<InstallmentOption>,
            val message: String
        ) : Action() {
            override fun toString() = "WaitForInstallment[$id]"
        }

        class FailInstallment(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "FailInstallment[$id]"
        }

        class InitTransaction(val command: ParametrisedCommand.Builder, val context: String) :
            Action() {
            override fun toString() = "InitTransaction"
        }

        class InitTransactionFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString() = "InitTransactionFailed"
        }

        class RequestAuth(
            val id: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>
        ) : Action() {
            override fun toString() = "RequestAuth[$id]"
        }

        class RequestValidation(
            val id: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>
        ) : Action() {
            override fun toString() = "RequestValidation[$id]"
        }

        class UpdateTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString() = "UpdateTransaction"
        }

        class UpdateReconnect : Action()

        class UpdateRebootTimeout : Action()
    }

    /**
     * A reconnect during an update only moves UpdateApplying to UpdateReconnecting, and carries
     * over info, stats and configuration so nothing collected before the reboot is lost. Any other
     * Updating state goes through throwIfConnected. Outside Updating the action is ignored and the
     * state is returned unchanged.
     */
    private fun reduce(current: ReaderState, reconnect: Action.UpdateReconnect): ReaderState =
        when (current) {
            is ReaderState.Updating -> when (current) {
                is State.UpdateApplying -> State.UpdateReconnecting(
                    current.info,
                    current.stats,
                    current.configuration
                )

                else -> current.throwIfConnected(reconnect)
            }

            else -> current
        }

    /**
     * Only a reader still in Rebooting is sent to Disconnecting. A timeout that arrives after the
     * reboot has moved on leaves the current state as it is, so a late timer cannot tear down a
     * reader that has already come back.
     */
    private fun reduce(current: ReaderState, timeout: Action.UpdateRebootTimeout) =
        when (current) {
            is UpdateReaderStates.Rebooting -> State.Disconnecting
            else -> current
        }

    /**
     * An updated transaction is accepted only while a message from the reader is being shown. In
     * any other state the update is dropped without an error.
     */
    private fun reduce(current: ReaderState, transaction: Action.UpdateTransaction) =
        when (current) {
            is State.TransactionMessageFromReader -> with(current) {
                // Returns to TransactionInitialized with the new TransactionInfo in place of the
                // old one. Descriptors and context are kept, so the flow resumes without fetching
                // descriptors again.
                State.TransactionInitialized(
                    info,
                    stats,
                    configuration,
                    transaction.transaction,
                    descriptors,
                    context
                )
            }

            else -> current
        }
}
