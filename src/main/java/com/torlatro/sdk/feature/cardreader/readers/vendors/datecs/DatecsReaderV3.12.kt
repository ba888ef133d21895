package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater

@Suppress("TooManyFunctions")
internal class DatecsReaderV3(
    private val peripheral: Peripheral,
    private val state: com.torlatro.sdk.commons.state.State<ReaderState>,
) : DatecsReader, MultiTransportReader {

    /**
     * This extends AssertionError, which is an Error and not an Exception, so a catch of Exception
     * does not stop it.
     */
    class UnexpectedActionForState(state: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * Repeating SetReady while a switch is already pending returns the current state, so a
     * duplicate request is absorbed.
     */
    private fun reduce(current: ReaderState, ready: Action.SetReady): ReaderState = when (current) {
        is State.Configured -> {
            // The crash hub is told the reader is ready only when coming from Configured. Leaving
            // WaitingForAmount does not report it.
            DatecsV3CrashHub.onReaderReady(peripheral.address)

            // With showIdle the reader passes through SwitchingToReady, which carries the message
            // and prompt. Without it, the state goes straight to Ready and the message is dropped.
            val nextState = when (ready.showIdle) {
                true -> State.SwitchingToReady(
                    current.info,
                    current.stats,
                    current.configuration,
                    ready.message,
                    ready.readerPrompt
                )

                false -> State.Ready(current.info, current.stats, current.configuration)
            }

            // The brightness level comes from the stats of the state being left.
            createSwitchingBrightnessOrNext(current.stats.getBrightnessLevel(), nextState)
        }

        is State.WaitingForAmount -> {
            val nextState = when (ready.showIdle) {
                true -> State.SwitchingToReady(
                    current.info,
                    current.stats,
                    current.configuration,
                    ready.message,
                    ready.readerPrompt
                )

                false -> State.Ready(current.info, current.stats, current.configuration)
            }

            createSwitchingBrightnessOrNext(current.stats.getBrightnessLevel(), nextState)
        }

        is State.SwitchingToReady, is State.SwitchingToWaitingForAmount -> current

        else -> throwIfConnected(current, ready)
    }

    /**
     * Waiting for an amount is reachable only from Configured or Ready. Unlike SetReady, no
     * brightness step is passed through.
     */
    private fun reduce(current: ReaderState, amount: Action.SetWaitingForAmount): ReaderState = when (current) {
        is State.Configured -> State.SwitchingToWaitingForAmount(
            current.info,
            current.stats,
            current.configuration,
            amount.message,
            amount.readerPrompt
        )

        is State.Ready -> State.SwitchingToWaitingForAmount(
            current.info,
            current.stats,
            current.configuration,
            amount.message,
            amount.readerPrompt
        )

        is State.SwitchingToReady, is State.SwitchingToWaitingForAmount -> current

        else -> throwIfConnected(current, amount)
    }

    /**
     * Stopping is allowed only after TransactionCompleted and leads to a battery stats fetch. Note
     * that this constructor takes configuration before stats.
     */
    private fun reduce(current: ReaderState, transaction: Action.StopTransaction): ReaderState = when (current) {
        is State.TransactionCompleted -> State.FetchingBatteryStats(
            current.info,
            current.configuration,
            current.stats
        )

        else -> throwIfConnected(current, transaction)
    }

    /**
     * A transactionId that does not match leaves the state unchanged, so a late completion for an
     * earlier transaction cannot end the current one. Unlike the other reducers, states that are
     * not listed here are also returned as they are.
     */
    private fun reduce(current: ReaderState, transaction: Action.CompleteTransaction): ReaderState = when (current) {
        is State.CardIsRemoved -> if (current.transaction.id == transaction.transactionId) State.TransactionCompleted(
            current.info,
            current.stats,
            current.configuration,
            current.transaction
        ) else current

        is State.ThankYouMessageShown -> if (current.transaction.id == transaction.transactionId) State.TransactionCompleted(
            current.info,
            current.stats,
            current.configuration,
            current.transaction
        ) else current

        is State.PaymentCanceledMessageShown -> if (current.transaction.id == transaction.transactionId) State.TransactionCompleted(
            current.info,
            current.stats,
            current.configuration,
            current.transaction
        ) else current

        is State.TransactionApproved -> if (current.transaction.id == transaction.transactionId) {
            // A matching approved transaction may only complete here once it is detached from the
            // reader. While it is still attached, this action is a protocol error and throws
            // rather than being dropped.
            if (!current.isDetachedFromReader) {
                throw UnexpectedActionForState(current, transaction)
            }
            State.TransactionCompletedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )
        } else current

        else -> current
    }

    /**
     * Updating can start only from Configured. The new state's own stats supply the brightness
     * level.
     */
    private fun reduce(current: ReaderState, updating: Action.SetUpdating): ReaderState = when (current) {
        is State.Configured -> {
            val nextState = State.SwitchingToUpdating(
                current.info,
                current.stats,
                current.configuration,
                updating.message,
                updating.readerPrompt
            )

            createSwitchingBrightnessOrNext(nextState.stats.getBrightnessLevel(), nextState)
        }

        else -> throwIfConnected(current, updating)
    }

    /**
     * Only an UpdateStarted whose status is still Preparing moves to InProgress. Later statuses
     * ignore repeats, and states outside Updating ignore the action.
     */
    private fun reduce(current: ReaderState, progress: Action.UpdateSetInProgress): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> when (current.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.Preparing -> {
                    // The progress status starts with an empty list, followed by the commands and
                    // context from the action.
                    val progressStatus = DatecsSoftwareUpdater.Status.InProgress(
                        listOf(),
                        progress.commands,
                        progress.context
                    )

                    State.UpdateStarted(
                        current.info,
                        current.stats.copy(updateStatus = progressStatus),
                        current.configuration,
                    )
                }

                else -> current
            }

            else -> throwIfConnected(current, progress)
        }

        else -> current
    }

    /**
     * UpdateStarted is matched before UpdateReaderStates, so it fails even if it is also an
     * UpdateReaderStates. Other UpdateReaderStates ignore the failure.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateSetFailed): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> State.UpdateFailed(
                current.info,
                current.stats,
                current.configuration,
                failed.error
            )

            is UpdateReaderStates -> current

            else -> throwIfConnected(current, failed)
        }

        else -> current
    }

    /**
     * A restart from UpdateFailed keeps the old stats, including its updateStatus. Only the reader
     * state returns to UpdateStarted.
     */
    private fun reduce(current: ReaderState, restart: Action.UpdateRestart): ReaderState = when (current) {
        is State.UpdateStarted -> when (current.stats.updateStatus) {
            is DatecsSoftwareUpdater.Status.Preparing -> State.UpdateStarted(
                current.info,
                current.stats,
                current.configuration,
            )

            else -> current
        }

        is State.UpdateFailed -> State.UpdateStarted(
            current.info,
            current.stats,
            current.configuration,
        )

        else -> current
    }

    /**
     * The update path runs UpdateStarted to UpdateBatch, then from UpdateBatch either runs a
     * command or reboots.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateSetBatch): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> State.UpdateBatch(
                current.info,
                current.stats,
                current.configuration,
            )

            else -> throwIfConnected(current, batch)
        }

        else -> current
    }

    /**
     * Only UpdateBatch accepts a command. Any other Updating state goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, command: Action.UpdateRunCommand): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateBatch -> State.UpdateBatching(
                current.info,
                current.stats,
                current.configuration,
                command.command
            )

            else -> throwIfConnected(current, command)
        }

        else -> current
    }

    private fun reduce(current: ReaderState, rebooting: Action.UpdateSetRebooting): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateBatch -> State.UpdateRebooting(
                current.info,
                current.stats,
                current.configuration,
                rebooting.command
            )

            else -> throwIfConnected(current, rebooting)
        }

        else -> current
    }

    /**
     * Reconnecting is entered only from UpdateApplying.
     */
    private fun reduce(current: ReaderState, reconnect: Action.UpdateReconnect): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateApplying -> State.UpdateReconnecting(
                current.info,
                current.stats,
                current.configuration,
            )

            else -> throwIfConnected(current, reconnect)
        }

        else -> current
    }

    /**
     * A reboot timeout from any Rebooting update state disconnects. Every other state ignores it.
     */
    private fun reduce(current: ReaderState, timeout: Action.UpdateRebootTimeout): ReaderState = when (current) {
        is UpdateReaderStates.Rebooting -> State.Disconnecting

        else -> current
    }

    /**
     * The action's transaction replaces the current one, while the descriptors and context
     * received from the reader are kept.
     */
    private fun reduce(current: ReaderState, transaction: Action.UpdateTransaction): ReaderState = when (current) {
        is State.TransactionMessageFromReader -> State.TransactionInitialized(
            current.info,
            current.stats,
            current.configuration,
            transaction.transaction,
            current.descriptors,
            current.context
        )

        else -> current
    }

    /**
     * Each action returns a fixed name from toString, so logs and UnexpectedActionForState
     * messages never print payloads such as byte arrays, commands or encryption.
     */
    sealed class Action {
        object Connect : Action() {
            override fun toString() = "Connect"
        }

        object Connected : Action() {
            override fun toString() = "Connected"
        }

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
            /**
             * The name printed is "StartConfiguration", not the class name, so search logs for
             * that string.
             */
            override fun toString() = "StartConfiguration"
        }

        class ConfigurationBatch(
            val commands: List<ParametrisedCommand>,
            val context: String
        ) : Action() {
            override fun toString() = "ConfigurationBatch"
        }

        class ConfigurationBatchResult(
            val result: List<ByteArray>,
            val context: String
        ) : Action() {
            override fun toString() = "ConfigurationBatchResult"
        }

        class FinishConfigurationCommand(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported,
        ) : Action() {
            override fun toString() = "FinishConfigurationCommand"
        }

        class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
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
    }
}
