package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toGratuityAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.DatecsReaderTransportNavigator

internal class DatecsReaderV2(
    private val peripheral: Peripheral,
    private val name: String,
    private val color: ReaderColor,
    private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig>,
    private val transportNavigator: DatecsReaderTransportNavigator,
    private val loop: EventsLoop,
    private val bluetoothTransport: ReaderV2Transport,
    initialState: DatecsReader.State,
) :
    DatecsReader, MultiTransportReader {

    /**
     * The logger is tagged with the peripheral address, so output from several readers can be told
     * apart.
     */
    private val logger = Log.DatecsReaderV2[peripheral.address]
    private val sequence = SequenceNumberImpl()
    private val _state = MutableState.create(initialState, DatecsReaderV2StateFactory(this))

    override val state: com.torlatro.sdk.commons.state.State<ReaderState> = _state

    /**
     * Stays null until userConfigObserver delivers a config. Both feature checks treat null as
     * disabled.
     */
    private var userConfig: UserConfig? = null

    /**
     * Each transport state is turned into exactly one reducer action. All transitions then pass
     * through reduce.
     */
    private val transportObserver = object : StateObserver<ReaderV2Transport.State> {
        override fun onNext(state: ReaderV2Transport.State) {
            when (state) {
                is ReaderV2Transport.State.ConnectedToRx -> action(Action.Connected)
                is ReaderV2Transport.State.AwaitingForPower -> action(Action.AwaitingRx(state.cnValue))
                is ReaderV2Transport.State.Disconnected -> action(Action.DisconnectTransport)
                is ReaderV2Transport.State.Received -> action(Action.Response(state.command, state.response))
                is ReaderV2Transport.State.Timeout -> action(Action.CommandTimeout)
                is ReaderV2Transport.State.NotSent -> action(Action.CommandNotSent)
            }
        }
    }

    private val userConfigObserver = object : StateObserver<UserConfig> {
        override fun onNext(state: UserConfig) {
            userConfig = state
        }
    }

    /**
     * Evaluated once, on first use. If no UserConfig has reached userConfigObserver by then, the
     * result is false and stays false for the life of this reader, even if a later config enables
     * the feature.
     */
    private val isUsbTransportFeatureEnabled: Boolean by lazy {
        userConfig?.userInfo?.betaFeatures?.contains("payments-sdk-android-cardreader-usb-transport-v2") ?: false
    }

    /**
     * Reduction runs inside the state update, and every transition is logged with the action that
     * caused it.
     */
    private fun action(action: Action) =
        _state.update { current: ReaderState ->
            val next = reduce(current, action)
            logger.d("State: $current -> $next Action: $action")
            next
        }

    /**
     * The navigator is given the Bluetooth connect as a lambda, so Bluetooth is connected only if
     * the navigator invokes it. Its callbacks turn navigator events into reducer actions.
     * Responses arriving this way carry no originating command.
     */
    private fun connectToTransport(isUpdatingReader: Boolean) {
        val connectToBluetoothTransport = { bluetoothTransport.command(ReaderV2Transport.Command.Connect(name, peripheral)) }

        if (isUsbTransportFeatureEnabled) {
            transportNavigator.connect(
                connectToBluetoothTransport,
                { post(Action.Connected) },
                { post(Action.DisconnectTransport) },
                { command -> post(Action.Response(null, command)) },
                { post(Action.Disconnect) },
                isUpdatingReader,
            )
        } else {
            // With the feature off, only the Bluetooth transport is used.
            connectToBluetoothTransport()
        }
    }

    private fun disconnectFromTransport() {
        val disconnectFromBluetoothTransport = { bluetoothTransport.command(ReaderV2Transport.Command.Disconnect) }

        // The same feature flag chooses the path as in connectToTransport, so disconnect goes
        // through the same transport handling that connect used.
        if (isUsbTransportFeatureEnabled) {
            transportNavigator.disconnect(
                disconnectFromBluetoothTransport,
                { post(Action.DisconnectTransport) }
            )
        } else {
            disconnectFromBluetoothTransport()
        }
    }

    /**
     * Each command takes a fresh sequence number at send time. A resend is therefore numbered
     * differently from the original.
     */
    private fun doSend(command: ReaderCommand) = sendCommandToTransport(command.toCroneCommand(sequence.nextValue()))

    /**
     * Only the listed states count as not connected. Any other state, including one added later,
     * counts as connected unless it is added here.
     */
    private fun ReaderState.isConnected(): Boolean = when (this) {
        is DatecsReader.State.Disconnecting,
        is DatecsReader.State.Disconnected,
        is DatecsReader.State.AttachedToTransport,
        is DatecsReader.State.FallingInSleep,
        is DatecsReader.State.Connecting,
        is DatecsReader.State.Sleeping,
        is DatecsReader.State.DeepSleep,
        is DatecsReader.State.AwaitingAwake -> false
        else -> true
    }

    /**
     * Unlike isUsbTransportFeatureEnabled, this reads the latest userConfig on every call, so a
     * config change takes effect immediately. It returns false while no config has been observed.
     */
    private fun isResettingAfterDisplayTextFailureEnabled(): Boolean =
        userConfig?.userInfo?.betaFeatures?.contains("payments-sdk-android-cardreader-reset") ?: false

    /**
     * In CancelingGratuity, any capture response ends in TransactionDeclined with the cancel
     * reason, whatever its status. In other states the response is ignored.
     */
    private fun onCaptureGratuity(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.WaitingForGratuity -> {
                // The amount is decoded only when status is 0. Timeouts, cancels and errors report
                // an amount of 0.
                val amount = if (response.status == 0) response.toGratuityAmount() else 0L
                // Status 0 maps to Ok, 9 to Timeout and 18 to Canceled. Every other status becomes
                // GeneralError. onCompletePairing uses the same three codes.
                val status = when (response.status) {
                    0 -> GratuityManager.GratuityStatus.Ok
                    9 -> GratuityManager.GratuityStatus.Timeout
                    18 -> GratuityManager.GratuityStatus.Canceled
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

    /**
     * Card presence is recorded only in the listed states. Other states are returned unchanged and
     * the update is dropped.
     */
    private fun onCardPresented(current: ReaderState, state: CardPresenceState): ReaderState =
        when (current) {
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
                current.scheduledFailure
            )
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionInitialized(
                current.info,
                current.stats.copy(state),
                current.configuration,
                current.transaction,
                current.descriptors,
                current.context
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
     * Presence is forced to NotPresented in the listed states, and all other fields are copied as
     * they are.
     */
    private fun onCardRemoved(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.CardPresentStatus -> DatecsReader.State.CardPresentStatus(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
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
                current.scheduledFailure
            )
            is DatecsReader.State.ShowingRemoveCardMessage -> DatecsReader.State.ShowingRemoveCardMessage(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                current.command
            )
            is DatecsReader.State.RemoveCardMessageShown -> DatecsReader.State.RemoveCardMessageShown(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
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
            else -> current
        }

    private fun onCardStatus(current: ReaderState, response: CroneCommand): ReaderState = when {
        // Only a successful status with exactly one payload byte counts as a card-status reply.
        // Any other reply moves the reader to Disconnecting, whatever the current state.
        response.status == 0 && response.size == 1 -> {
            // Only the byte value 1 means a card is inserted. Any other single byte is treated as
            // no card.
            val state = if (response[0] == 1.toByte()) CardPresenceState.CardInserted else CardPresenceState.NotPresented

            // A valid card-status reply in an unlisted state is an error, except in Disconnecting,
            // where it is ignored.
            when (current) {
                is DatecsReader.State.WaitingCardStatus -> DatecsReader.State.CardPresentStatus(
                    current.info,
                    current.stats.copy(state),
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
                is DatecsReader.State.FetchingCardPresenceStats -> {
                    // Fetching card presence is the last step before Configured, so the new stats
                    // are carried into that state.
                    val newStats = current.stats.copy(state)
                    DatecsReader.State.Configured(current.info, newStats, current.configuration)
                }
                is DatecsReader.State.TransactionFetchingCardState -> DatecsReader.State.TransactionInitializing(
                    current.info,
                    current.stats.copy(state),
                    current.configuration,
                    current.transaction,
                    current.descriptors,
                    current.context,
                    current.command,
                    current.scheduledFailure
                )
                is DatecsReader.State.Disconnecting -> current
                else -> throw UnexpectedResponseForState(current, response)
            }
        }
        else -> DatecsReader.State.Disconnecting
    }

    /**
     * The charging flag is updated only while idle, in Ready or WaitingForAmount. During a
     * transaction it is not recorded.
     */
    private fun onChargeStateChanged(current: ReaderState, isCharging: Boolean): ReaderState =
        when (current) {
            is DatecsReader.State.Ready -> DatecsReader.State.Ready(
                current.info,
                current.stats.copy(isCharging),
                current.configuration
            )
            is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
                current.info,
                current.stats.copy(isCharging),
                current.configuration
            )
            else -> current
        }

    /**
     * Pairing replies are acted on only while the check value is displayed. Elsewhere they leave
     * the state unchanged.
     */
    private fun onCompletePairing(current: ReaderState, command: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.DisplayingCheckValue -> when (command.status) {
                0 -> DatecsReader.State.CheckValueConfirmed
                9 -> DatecsReader.State.CheckValueTimeout
                18 -> DatecsReader.State.CheckValueRejected
                else -> DatecsReader.State.PairingFailed
            }
            else -> current
        }

    /**
     * This extends AssertionError, which is an Error, so catch blocks for Exception will not stop
     * it.
     */
    class UnexpectedResponseForState(state: ReaderState, command: CroneCommand) :
        AssertionError("Command $command is not expected in state $state")
}
