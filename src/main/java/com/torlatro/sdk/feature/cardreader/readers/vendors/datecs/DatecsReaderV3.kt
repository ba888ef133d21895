package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.DatecsReaderTransportNavigator

// Datecs card reader that talks over Bluetooth and, when the USB transport beta feature is on,
// through the transport navigator.
class DatecsReaderV3(
    private val peripheral: Peripheral,
    private val name: String,
    private val color: ReaderColor,
    private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig>,
    private val transportNavigator: DatecsReaderTransportNavigator,
    private val loop: EventsLoop,
    private val bluetoothTransport: ReaderV3Transport,
    initialState: DatecsReader.State
) : DatecsReader, MultiTransportReader {

    /**
     * Stays null until userConfigObserver delivers a value. Every beta-feature check reads false
     * while it is null.
     */
    private var userConfig: UserConfig? = null

    private val logger = com.torlatro.sdk.commons.util.Log.getDatecsReaderV3()[peripheral.address]
    private val sequence = SequenceNumberImpl()

    /**
     * Reads the latest userConfig on every call, so toggling the beta feature takes effect without
     * recreating the reader.
     */
    private fun isResettingAfterDisplayTextFailureEnabled(): Boolean =
        userConfig?.userInfo?.betaFeatures?.contains("payments-sdk-android-cardreader-reset") ?: false

    private fun isSetBrightnessFeatureEnabled(): Boolean =
        userConfig?.userInfo?.betaFeatures?.contains("payments-sdk-android-set-brightness") ?: false

    /**
     * With the brightness feature off, the SwitchingBrightness step is skipped and the reader
     * moves straight to nextState.
     */
    private fun createSwitchingBrightnessOrNext(brightnessLevel: Byte, nextState: ReaderState): ReaderState =
        if (isSetBrightnessFeatureEnabled()) DatecsReader.State.SwitchingBrightness(brightnessLevel, nextState)
        else nextState

    /**
     * Brightness is 100 while the battery reports Charging and 10 in any other battery state.
     */
    private fun CardReaderStats.getBrightnessLevel(): Byte =
        if (batteryState is ReaderBatteryState.Charging) 100 else 10

    /**
     * Rebuilds only the listed states with the new card presence and carries every other field
     * over unchanged. Any other state is returned as is, so the presence update is dropped there.
     */
    private fun onCardPresented(current: ReaderState, state: CardPresenceState): ReaderState {
        var result = current
        when (current) {
            is DatecsReader.State.Ready ->
                result = DatecsReader.State.Ready(current.info, current.stats.copy(state), current.configuration)
            is DatecsReader.State.WaitingForAmount ->
                result = DatecsReader.State.WaitingForAmount(
                    current.info, current.stats.copy(state), current.configuration)
            is DatecsReader.State.TransactionInitializing ->
                result = DatecsReader.State.TransactionInitializing(
                    current.info, current.stats.copy(state), current.configuration, current.transaction,
                    current.descriptors, current.context, current.command, current.scheduledFailure)
            is DatecsReader.State.TransactionInitialized ->
                result = DatecsReader.State.TransactionInitialized(
                    current.info, current.stats.copy(state), current.configuration, current.transaction,
                    current.descriptors, current.context)
            is DatecsReader.State.TransactionMessageFromReader ->
                result = DatecsReader.State.TransactionMessageFromReader(
                    current.info, current.stats.copy(state), current.configuration, current.transaction,
                    current.message, current.descriptors, current.context)
        }
        return result
    }

    /**
     * Same rule as onCardPresented, always setting NotPresented, over a wider set of states that
     * includes the remove-card and PIN states.
     */
    private fun onCardRemoved(current: ReaderState, response: CroneCommand): ReaderState {
        var result = current
        when (current) {
            is DatecsReader.State.CardPresentStatus ->
                result = DatecsReader.State.CardPresentStatus(
                    current.info, current.stats.copy(CardPresenceState.NotPresented), current.configuration,
                    current.transaction, current.transactionConfig, current.payload)
            is DatecsReader.State.Ready ->
                result = DatecsReader.State.Ready(
                    current.info, current.stats.copy(CardPresenceState.NotPresented), current.configuration)
            is DatecsReader.State.WaitingForAmount ->
                result = DatecsReader.State.WaitingForAmount(
                    current.info, current.stats.copy(CardPresenceState.NotPresented), current.configuration)
            is DatecsReader.State.TransactionInitializing ->
                result = DatecsReader.State.TransactionInitializing(
                    current.info, current.stats.copy(CardPresenceState.NotPresented), current.configuration,
                    current.transaction, current.descriptors, current.context, current.command,
                    current.scheduledFailure)
            is DatecsReader.State.ShowingRemoveCardMessage ->
                result = DatecsReader.State.ShowingRemoveCardMessage(
                    current.info, current.stats.copy(CardPresenceState.NotPresented), current.configuration,
                    current.transaction, current.transactionConfig, current.payload, current.command)
            is DatecsReader.State.RemoveCardMessageShown ->
                result = DatecsReader.State.RemoveCardMessageShown(
                    current.info, current.stats.copy(CardPresenceState.NotPresented), current.configuration,
                    current.transaction, current.transactionConfig, current.payload)
            is DatecsReader.State.ShowingRemoveCardApprovedWithTip ->
                result = DatecsReader.State.ShowingRemoveCardApprovedWithTip(
                    current.info, current.stats.copy(CardPresenceState.NotPresented), current.configuration,
                    current.transaction, current.transactionConfig, current.payload, current.command)
            is DatecsReader.State.ShownRemoveCardApprovedWithTip ->
                result = DatecsReader.State.ShownRemoveCardApprovedWithTip(
                    current.info, current.stats.copy(CardPresenceState.NotPresented), current.configuration,
                    current.transaction, current.transactionConfig, current.payload, current.command)
            is DatecsReader.State.TransactionMessageFromReader ->
                result = DatecsReader.State.TransactionMessageFromReader(
                    current.info, current.stats.copy(CardPresenceState.NotPresented), current.configuration,
                    current.transaction, current.message, current.descriptors, current.context)
            is DatecsReader.State.PinEntrance ->
                result = DatecsReader.State.PinEntrance(
                    current.info, current.stats.copy(CardPresenceState.NotPresented), current.configuration,
                    current.transaction, current.digits, current.descriptors, current.context)
        }
        return result
    }

    /**
     * False for every connecting, disconnecting, sleep and wake-up state, and for
     * AttachedToTransport. Only states outside this list count as connected.
     */
    private fun ReaderState.isConnected() =
        this !is DatecsReader.State.Disconnecting &&
            this !is DatecsReader.State.Disconnected &&
            this !is DatecsReader.State.AttachedToTransport &&
            this !is DatecsReader.State.FallingInSleep &&
            this !is DatecsReader.State.Connecting &&
            this !is DatecsReader.State.Sleeping &&
            this !is DatecsReader.State.DeepSleep &&
            this !is DatecsReader.State.AwaitingAwake

    private val _state: MutableState<ReaderState> = MutableState.create(initialState, stateListener())
    override val state: com.torlatro.sdk.commons.state.State<ReaderState> = _state

    private val transportObserver: StateObserver<ReaderV3Transport.State> =
        object : StateObserver<ReaderV3Transport.State> {
            // Each transport state becomes exactly one Action and goes through the reducer. Power
            // waits carry cnValue along.
            override fun onNext(value: ReaderV3Transport.State) {
                when (value) {
                    is ReaderV3Transport.State.ConnectedToRx -> action(Action.Connected)
                    is ReaderV3Transport.State.AwaitingForPower -> action(Action.AwaitingRx(value.cnValue))
                    is ReaderV3Transport.State.Disconnected -> action(Action.DisconnectTransport)
                    is ReaderV3Transport.State.Received -> action(Action.Response(value.command, value.response))
                    is ReaderV3Transport.State.Timeout -> action(Action.CommandTimeout)
                    is ReaderV3Transport.State.NotSent -> action(Action.CommandNotSent)
                }
            }
        }

    private val userConfigObserver: StateObserver<UserConfig> =
        object : StateObserver<UserConfig> {
            override fun onNext(value: UserConfig) {
                userConfig = value
            }
        }

    /**
     * Evaluated once, on first use. If no user config has arrived by then, this stays false for
     * the life of this reader, even after the observer later sets userConfig.
     */
    private val isUsbTransportFeatureEnabled by lazy {
        userConfig?.userInfo?.betaFeatures?.contains("payments-sdk-android-cardreader-usb-transport-GA") ?: false
    }

    /**
     * The reducer runs inside the state update, and the old state, new state and action are logged
     * together. The return value is whatever _state.update reports.
     */
    private fun action(action: Action): Boolean = _state.update { state ->
        val result = reduce(state, action)
        logger.d("State: $state -> $result Action: $action")
        result
    }

    /**
     * Without the USB feature, the Bluetooth transport is told to disconnect directly. Otherwise
     * the navigator decides, and it is given the Bluetooth disconnect to use.
     */
    private fun disconnectFromTransport() {
        val disconnect: () -> Unit = { bluetoothTransport.command(ReaderV3Transport.Command.Disconnect) }
        if (!isUsbTransportFeatureEnabled) {
            disconnect.invoke()
            return
        }
        // Once the navigator reports completion, a DisconnectTransport action is posted so the
        // state machine sees the same event as a Bluetooth disconnect.
        transportNavigator.disconnect(disconnect) { post(Action.DisconnectTransport) }
    }

    private fun connectToTransport(isUpdatingReader: Boolean) {
        val connect: () -> Unit = { bluetoothTransport.command(ReaderV3Transport.Command.Connect(name, peripheral)) }
        if (!isUsbTransportFeatureEnabled) {
            connect.invoke()
            return
        }
        // The navigator's callbacks map to connected, transport lost, a response with no
        // originating command, and a full disconnect. isUpdatingReader is passed through to it
        // unchanged.
        transportNavigator.connect(
            connect,
            { post(Action.Connected) },
            { post(Action.DisconnectTransport) },
            { post(Action.Response(null, it)) },
            { post(Action.Disconnect) },
            isUpdatingReader)
    }

    //region Commands
    private fun doSend(command: ReaderCommand) {
        // Each sent command takes the next sequence value, so a command that is built but never
        // sent still uses up a number.
        val croneCommand = command.toCroneCommand(sequence.nextValue(), true)
        sendCommandToTransport(croneCommand)
    }

}
