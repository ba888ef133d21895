package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toGratuityAmount

class DatecsReaderV1 internal constructor(
    private val peripheral: Peripheral,
    private val name: String,
    private val loop: EventsLoop,
    private val transport: ReaderV1Transport,
    initialState: DatecsReader.State,
) : DatecsReader {

    private val logger = Log.datecsReaderV1[peripheral.address]

    private val _state = MutableState.create(initialState) { old, new -> mutate(old, new) }
    override val state: com.torlatro.sdk.commons.state.State<ReaderState> = _state
    /**
     * Each sent command takes the next value; onConfigurationResponse relies on these values to
     * pair replies with commands.
     */
    private val sequence = SequenceNumberImpl()

    /**
     * Sealed, so the when in reduce is exhaustive and any new action needs a branch there.
     */
    sealed class Action {
        object TransportReady : Action()
        class Response(val command: CroneCommand, val response: CroneCommand) : Action()
        object CommandTimeout : Action()
        object CommandNotSent : Action()
        object TransportDisconnected : Action()
        object InvalidTransport : Action()
    }

    /**
     * Logs every reduction, including ones that leave the state unchanged.
     */
    private fun action(action: Action): Boolean = _state.update { state ->
        reduce(state, action).also {
            logger.d("State: $state -> $it. Action: $action")
        }
    }

    private fun doSend(command: ReaderCommand) =
        transport.command(ReaderV1Transport.Command.Send(command.toCroneCommand(sequence.nextValue())))

    /**
     * Do nothing we will wait for operation response. Operation should timeout by itself.
     */
    internal fun reduce(current: ReaderState, action: Action): ReaderState = when (action) {
        is Action.CommandNotSent -> current
        is Action.CommandTimeout -> current

        is Action.InvalidTransport -> DatecsReader.State.Invalid

        is Action.TransportReady -> current
        is Action.TransportDisconnected -> DatecsReader.State.Disconnected

        is Action.Response -> onResponse(current, action.command, action.response)
    }

    // Collect all incoming notifications.
    private val transportObserver = object : StateObserver<ReaderV1Transport.State> {
        // Each transport state maps to exactly one Action. All of them go through action(), so
        // every change runs in _state.update via reduce.
        override fun onNext(transportState: ReaderV1Transport.State) {
            logger.d("New transport state: ${transportState::class.java.simpleName}")
            when (transportState) {
                is ReaderV1Transport.State.Ready -> action(Action.TransportReady)
                is ReaderV1Transport.State.Disconnected -> action(Action.TransportDisconnected)
                is ReaderV1Transport.State.Timeout -> action(Action.CommandTimeout)
                is ReaderV1Transport.State.Received -> action(
                    Action.Response(
                        transportState.command,
                        transportState.response
                    )
                )
                is ReaderV1Transport.State.Invalid -> action(Action.InvalidTransport)
                is ReaderV1Transport.State.NotSent -> action(Action.CommandNotSent)
            }
        }
    }

    /**
     * Dispatches on the response's command code; only configuration replies use the sent command.
     */
    private fun onResponse(current: ReaderState, command: CroneCommand?, response: CroneCommand) =
        when (response.command.toInt()) {
            // A 0xDE response is only valid during a configuration batch; in any other state this
            // cast throws ClassCastException out of the reducer.
            0xDE -> onConfigurationResponse(current as DatecsReader.State.ConfigurationBatch, command, response)

            0xE1 -> onCardStatus(current, response)
            0xE0 -> onCardRemoved(current, response)
            0x95 -> onCardPresented(current, CardPresenceState.CardSwiped)
            0xCE -> onCardPresented(current, CardPresenceState.CardInserted)

            0x93 -> onChargeStateChanged(current, true)
            0x94 -> onChargeStateChanged(current, false)

            0xDF -> onDeviceCvmRequired(current, response)

            0xC0 -> onDeviceInfo(current, response)

            0x96 -> onCaptureGratuity(current, response)

            else -> {
                // Unknown command codes are fatal only while connected. Before the connection is
                // up or after it starts closing, stray traffic is ignored and the state is kept.
                if (isConnected(current))
                    throw UnexpectedResponseForState(current, response)
                else
                    current
            }
        }

    /**
     * Only these four states count as not connected; every other state, including Unknown and
     * Invalid, counts as connected.
     */
    private fun isConnected(current: ReaderState) = when (current) {
        is DatecsReader.State.Disconnecting -> false
        is DatecsReader.State.Disconnected -> false
        is DatecsReader.State.AttachedToTransport -> false
        is DatecsReader.State.Connecting -> false
        else -> true
    }

    private fun onCaptureGratuity(current: ReaderState, response: CroneCommand): ReaderState {
        // The gratuity reply is handled only while waiting for it or cancelling it; in any other
        // state it is ignored. A reply during cancellation declines the transaction whatever its
        // status.
        return when (current) {
            is DatecsReader.State.WaitingForGratuity -> {
                // The amount is parsed only on success; on cancel, timeout or error it is 0.
                val amount = if (response.status == 0x00) response.toGratuityAmount() else 0L
                // Status codes other than these three all map to GeneralError.
                val status = when (response.status) {
                    0x00 -> GratuityManager.GratuityStatus.Ok
                    0x12 -> GratuityManager.GratuityStatus.Canceled
                    0x09 -> GratuityManager.GratuityStatus.Timeout
                    else -> GratuityManager.GratuityStatus.GeneralError
                }
                DatecsReader.State.GratuityProvided(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    amount,
                    status
                )
            }

            is DatecsReader.State.CancelingGratuity -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                current.reason
            )

            else -> current
        }
    }

    /**
     * Swipe and insert notifications update stats only in these states; in others the presence
     * change is dropped.
     */
    private fun onCardPresented(current: ReaderState, state: CardPresenceState) = when (current) {
        is DatecsReader.State.Ready -> DatecsReader.State.Ready(
            current.info,
            current.stats.copy(state),
            current.configuration
        )
        is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
            current.info,
            current.stats.copy(state),
            current.configuration
        )
        is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionInitializing(
            current.info,
            current.stats.copy(state),
            current.configuration,
            current.transaction,
            current.descriptors,
            current.context,
            current.command,
            current.scheduledFailure,
        )
        is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionInitialized(
            current.info,
            current.stats.copy(state),
            current.configuration,
            current.transaction,
            current.descriptors,
            current.context,
        )
        is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
            current.info,
            current.stats.copy(state),
            current.configuration,
            current.transaction,
            current.message,
            current.descriptors,
            current.context
        )
        else -> current
    }

    /**
     * Extends AssertionError, which is an Error, so catch blocks for Exception do not catch it.
     */
    class UnexpectedResponseForState(state: ReaderState, command: CroneCommand) :
        AssertionError("Command $command is not expected in state $state")

    /**
     * Removal is recorded in more states than presentation, including the remove-card and PIN
     * states. The response payload is not read.
     */
    private fun onCardRemoved(current: ReaderState, response: CroneCommand) = when (current) {
        is DatecsReader.State.CardPresentStatus -> DatecsReader.State.CardPresentStatus(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
        )
        is DatecsReader.State.Ready -> DatecsReader.State.Ready(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration
        )
        is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration
        )
        is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionInitializing(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.descriptors,
            current.context,
            current.command,
            current.scheduledFailure,
        )
        is DatecsReader.State.ShowingRemoveCardMessage -> DatecsReader.State.ShowingRemoveCardMessage(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
            current.command,
        )
        is DatecsReader.State.RemoveCardMessageShown -> DatecsReader.State.RemoveCardMessageShown(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
        )
        is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.message,
            current.descriptors,
            current.context
        )
        is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntrance(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.digits,
            current.descriptors,
            current.context
        )
        else -> {
            current
        }
    }

    private fun onCardStatus(current: ReaderState, response: CroneCommand): ReaderState {
        // A card status reply must have status 0x00 and exactly one data byte. Byte 0x01 means
        // inserted and any other value means not presented. Any other reply returns Disconnecting
        // at once, whatever the current state.
        val result = if (response.status == 0x00 && response.size == 1) when (response[0]) {
            0x01 -> CardPresenceState.CardInserted
            else -> CardPresenceState.NotPresented
        } else {
            return DatecsReader.State.Disconnecting
        }
        // A valid status is only expected while one of these states is waiting for it.
        // Disconnecting keeps its state, and any other state throws.
        return when (current) {
            is DatecsReader.State.WaitingCardStatus -> DatecsReader.State.CardPresentStatus(
                current.info,
                current.stats.copy(result),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
            is DatecsReader.State.FetchingCardPresenceStats -> {
                // The status reply ends the startup fetch chain, whose battery step is handled in
                // onDeviceInfo.
                DatecsReader.State.Configured(
                    current.info,
                    current.stats.copy(result),
                    current.configuration,
                )
            }
            is DatecsReader.State.TransactionFetchingCardState -> DatecsReader.State.TransactionInitializing(
                current.info,
                current.stats.copy(result),
                current.configuration,
                current.transaction,
                current.descriptors,
                current.context,
                current.command,
                current.scheduledFailure,
            )
            is DatecsReader.State.Disconnecting -> current
            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * Charging changes are kept only in idle states; during a transaction the stats are not
     * updated.
     */
    private fun onChargeStateChanged(current: ReaderState, isCharging: Boolean) =
        when (current) {
            is DatecsReader.State.Ready -> DatecsReader.State.Ready(
                current.info,
                current.stats.copy(isCharging),
                current.configuration,
            )
            is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
                current.info,
                current.stats.copy(isCharging),
                current.configuration,
            )
            else -> current // not interested
        }

    /**
     * A response is added to results only when it answers the command just sent, matched by
     * sequence number. A null command or a different sequence is dropped, so a late reply cannot
     * shift results out of step with commands.
     */
    private fun onConfigurationResponse(
        current: DatecsReader.State.ConfigurationBatch,
        command: CroneCommand?,
        response: CroneCommand,
    ) = if (command != null && command.sequence == response.sequence) {
        DatecsReader.State.ConfigurationBatch(
            current.info,
            current.configurationContext,
            current.commands,
            current.results + response.rawData(),
            current.context,
        )
    } else {
        current
    }

    /**
     * A CVM notice with a non-zero status is ignored. Once the current message is
     * OnDeviceCVMRequired, repeat notices leave the state as it is, so no new state object is
     * made.
     */
    private fun onDeviceCvmRequired(current: ReaderState, command: CroneCommand) = when {
        command.status != 0x00 -> current

        current is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
            current.descriptors,
            current.context
        )

        // This compares by reference, not equals.
        current is DatecsReader.State.TransactionMessageFromReader &&
            current.message !== TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired ->
            DatecsReader.State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                current.descriptors,
                current.context
            )

        else -> current
    }

    /**
     * A failed reply, or one missing serial or software, makes the reader Invalid whatever its
     * current state.
     */
    private fun onDeviceInfo(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0x00) return DatecsReader.State.Invalid
        val info = command.toDeviceInfo()
        if (info.serial == null || info.software == null) return DatecsReader.State.Invalid
        return when (current) {
            is DatecsReader.State.Unknown -> {
                // These default capabilities are used when the reply carries none.
                val capabilities = info.capabilities ?: ReaderCapabilities(true, true, true, false, false)
                // Only the first device info reply, in Unknown, builds the CardReaderInfo; name
                // comes from the constructor, not from the device.
                DatecsReader.State.NotConfigured(
                    CardReaderInfo(
                        ReaderModel.DatecsV1,
                        name,
                        ReaderColor.Unknown,
                        info.serial,
                        capabilities,
                        info.software,
                        info.dukptKsnSize
                    )
                )
            }
            is DatecsReader.State.FetchingBatteryStats -> DatecsReader.State.FetchingCardPresenceStats(
                current.info,
                current.configuration,
                current.stats.copy(batteryCapacity = info.batteryState)
            )
            else -> current
        }
    }
}
