/*
 * Runs a card reader as a state machine over Bluetooth or, when a beta flag is set, through a
 * transport navigator. Each incoming reader command, transport event and reader reply becomes an
 * Action. reduce maps the current ReaderState and that Action to the next state. mutate then
 * performs the side effects of entering a state, mostly sending a CroneCommand stamped with the
 * next sequence number. Replies come back as Response actions and are routed by command code,
 * except in batch states, which match them by sequence number. States cover connection, sleep and
 * wake-up, pairing, configuration, software update and a full payment through card removal.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.PaymentCanceledMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.ThankYouMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.payment.TransactionValidatorStateReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderScreen
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.manager.CommandDebugger
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.CancelGratuity
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.CloseTippingAmountError
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.DescriptorFetcherBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.DescriptorFetcherFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.FailGratuity
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.FailInstallment
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.InitTransaction
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.InitTransactionFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.RequestAuth
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.RequestGratuity
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.RequestValidation
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.SelectInstallment
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.SendWakeupChain
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.SetFinalAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.SetGratuityValue
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.SetHasDescriptors
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.ShowGratuityErrorMessage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.ShowTippingAmountError
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.StartTransaction
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.UpdateDescriptorsDone
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.UpdateDescriptorsFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.WaitForInstallment
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.WakeUp
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CANCEL_GRATUITY
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CANCEL_TX
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CARD_INSERTED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CARD_REMOVED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CARD_SWIPED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CHARGING_STARTED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CHARGING_STOPPED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_COMPLETE_PAIRING
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CONFIRMATION_VALUE
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CTLS_CARD_READ
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_DEVICE_CVM_REQUIRED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_DEVICE_INFO
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_DISPLAY_CHECK_VALUE
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_DISPLAY_PROMPT
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_DISPLAY_SCREEN
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_DISPLAY_TEXT
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_FINALIZE_BONDING
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_GET_CARD_STATUS
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_INIT_GRATUITY_V3
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_INIT_TX
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_NONCE_VALUE
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_ONLINE_AUTH_REQUIRED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_ONLINE_PIN_COMPLETED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_PIN_DIGIT_ENTERED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_PIN_ENTRY_CANCELED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_PIN_ENTRY_STARTED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_RESET
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_SET_BRIGHTNESS
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_START_PAIRING
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_TIPPING_COMPLETED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_TIPPING_IN_PROGRESS
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_TRANSACTION_COMPLETED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_TRY_OTHER_CARD
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_TRY_OTHER_INTERFACE
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.GRATUITY_ERROR_CANCELED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.GRATUITY_ERROR_TIMEOUT
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.STATUS_CANCEL_TX_DEVICE_IDLE
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.STATUS_CHECK_VALUE_REJECTED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.STATUS_CHECK_VALUE_TIMOUT
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.TEXT_ALIGNMENT_CENTER
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayPromptPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayScreenCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildSetBrightnessCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toTippingCompletedEvent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toTippingEvent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.DatecsReaderTransportNavigator
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow

/**
 * Logger tagged DatecsReaderV3, created lazily on first access.
 */
internal val Log.Companion.DatecsReaderV3 by lazy { Log.get("DatecsReaderV3") }

// Datecs card reader that talks over Bluetooth and, when the USB transport beta feature is on,
// through the transport navigator.
internal class DatecsReaderV3(
    private val peripheral: Peripheral,
    private val name: String,
    private val color: ReaderColor,
    private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig>,
    private val transportNavigator: DatecsReaderTransportNavigator,
    private val loop: EventsLoop,
    private val bluetoothTransport: ReaderV3Transport,
    initialState: DatecsReader.State
) : DatecsReader, MultiTransportReader {
    // Datecs card reader that talks over Bluetooth and, when the USB transport beta feature is on,
    // through the transport navigator.

    private var userConfig: UserConfig? = null

    /**
     * Per-reader logger taken from the shared DatecsReaderV3 tag using the peripheral address, so
     * lines from several readers can be told apart. action() logs every transition through it as
     * old state, new state and the action's toString.
     */
    private val logger = com.torlatro.sdk.commons.util.Log.DatecsReaderV3.get(peripheral.address)
    /**
     * Source of the sequence number stamped on each outgoing CroneCommand, including those built
     * inside reducers. Batch states accept a reply only when its sequence equals that of the
     * request it answers, so every command must take a fresh value from here.
     */
    private val sequence = SequenceNumberImpl()

    /**
     * True only when userConfig has arrived and its beta feature list contains the reset flag. A
     * null config, null user info or null list all give false. onDisplayText reads it to pick
     * Resetting over Disconnecting when a display reply fails during ConfigurationStarting.
     */
    private fun isResettingAfterDisplayTextFailureEnabled(): Boolean =
        userConfig?.userInfo?.betaFeatures?.contains("payments-sdk-android-cardreader-reset") ?: false

    /**
     * Same null-safe beta check as the reset flag, for brightness. When it is false,
     * createSwitchingBrightnessOrNext never inserts a SwitchingBrightness step, so no
     * SET_BRIGHTNESS command is ever sent.
     */
    private fun isSetBrightnessFeatureEnabled(): Boolean =
        userConfig?.userInfo?.betaFeatures?.contains("payments-sdk-android-set-brightness") ?: false

    /**
     * Wraps nextState in a SwitchingBrightness step when the brightness feature is on. mutate
     * sends SET_BRIGHTNESS on entering that step, and onSetBrightness returns the wrapped state
     * only when the reply arrives, so nextState is reached one reader round trip later. With the
     * feature off, nextState is returned unchanged and its own mutate branch runs at once.
     */
    private fun createSwitchingBrightnessOrNext(brightnessLevel: Byte, nextState: ReaderState): ReaderState =
        if (isSetBrightnessFeatureEnabled()) DatecsReader.State.SwitchingBrightness(brightnessLevel, nextState)
        else nextState

    /**
     * Brightness for idle-type states: 100 while the battery state is Charging, 10 in every other
     * battery state. For example, a reader on battery going from Configured to Ready is set to 10,
     * and the same reader on a charger is set to 100.
     */
    private fun CardReaderStats.getBrightnessLevel(): Byte =
        if (batteryState is ReaderBatteryState.Charging) 100 else 10

    /**
     * Records a card insert, swipe or contactless read in the stats of the five states that carry
     * card presence. Each state is rebuilt with the same fields and only cardPresenceState
     * replaced. In any other state the event leaves the state as it was, so presence seen there is
     * not recorded.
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
     * Counterpart of onCardPresented for COMMAND_CARD_REMOVED. It sets NotPresented in every
     * listed state and copies all other fields, including the pending command in the remove-card
     * screen states. States outside the list, such as WaitingCardStatus or CardIsRemoved, are
     * returned unchanged.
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
     * The states in this list count as not connected, and every other state counts as connected.
     * throwIfConnected relies on this split. An action that arrives in a wrong state throws only
     * while connected; while disconnected, connecting, sleeping or awaiting wake-up, the action is
     * dropped and the state is kept.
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

    /**
     * Holds the current ReaderState, starting at initialState, with stateListener() attached when
     * it is created. Every change goes through action(), which runs reduce inside update, so no
     * other code writes this holder.
     */
    private val _state: MutableState<ReaderState> = MutableState.create(initialState, stateListener())
    /**
     * Read-only view of the same holder, typed as State, so outside code can observe transitions
     * but cannot set the state directly.
     */
    override val state: com.torlatro.sdk.commons.state.State<ReaderState> = _state

    /**
     * Turns Bluetooth transport events into actions by calling action() directly. mutate registers
     * it on the events loop when the state becomes AttachedToTransport and removes it on
     * Disconnected. A Received event carries the command it answers, so batch states can match the
     * reply by sequence. AwaitingForPower forwards its cnValue, which becomes the Sleeping
     * payload.
     */
    private val transportObserver: StateObserver<ReaderV3Transport.State> =
        object : StateObserver<ReaderV3Transport.State> {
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

    /**
     * Keeps the userConfig field current. All beta-feature checks read that field, so until the
     * first value arrives each of them reads as false. It is registered and removed together with
     * transportObserver.
     */
    private val userConfigObserver: StateObserver<UserConfig?> =
        object : StateObserver<UserConfig?> {
            override fun onNext(value: UserConfig?) {
                userConfig = value
            }
        }

    /**
     * Evaluated once, on first access, from whatever userConfig holds at that moment; later config
     * updates do not change it. When it is false, the connect, disconnect, send and encryption
     * helpers below call the Bluetooth transport directly and skip the navigator.
     */
    private val isUsbTransportFeatureEnabled by lazy {
        userConfig?.userInfo?.betaFeatures?.contains("payments-sdk-android-cardreader-usb-transport-GA") ?: false
    }

    /**
     * Single path for state changes: reduce computes the next state from the current one inside
     * update, and the transition is logged. UnexpectedResponseForState, UnexpectedActionForState
     * and AssertionError thrown by reducers propagate out of this call to whoever triggered the
     * action.
     */
    private fun action(action: Action): Boolean = _state.update { state ->
        val result = reduce(state, action)
        logger.d("State: $state -> $result Action: $action")
        result
    }

    /**
     * Closes the link to the reader. With the USB feature off, only the Bluetooth Disconnect
     * command is issued. Otherwise the navigator is given the Bluetooth disconnect as a block,
     * plus a callback that posts DisconnectTransport for reduce to map to the next
     * disconnected-side state.
     */
    private fun disconnectFromTransport() {
        val disconnect: () -> Unit = { bluetoothTransport.command(ReaderV3Transport.Command.Disconnect) }
        if (!isUsbTransportFeatureEnabled) {
            disconnect.invoke()
            return
        }
        transportNavigator.disconnect(disconnect) { post(Action.DisconnectTransport) }
    }

    /**
     * Opens the link to the reader. Without the USB feature, only the Bluetooth Connect is issued,
     * and later events arrive through transportObserver. With it, the navigator is given the
     * Bluetooth connect block and callbacks that post Connected, DisconnectTransport, an
     * unsolicited Response with no request, and a full Disconnect. isUpdatingReader is true only
     * for the reconnect after a software update reboot.
     */
    private fun connectToTransport(isUpdatingReader: Boolean) {
        val connect: () -> Unit = { bluetoothTransport.command(ReaderV3Transport.Command.Connect(name, peripheral)) }
        if (!isUsbTransportFeatureEnabled) {
            connect.invoke()
            return
        }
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
        // Stamps the command with the next sequence number and sends it through the active
        // transport. reduce(Request) uses it for pairing steps, GetInfo, debug commands and batch
        // commands, and each call uses up one sequence value.
        val croneCommand = command.toCroneCommand(sequence.nextValue(), true)
        sendCommandToTransport(croneCommand)
    }


    /**
     * Handles the GET_CARD_STATUS reply. A well-formed reply has status 0 and exactly one data
     * byte: 1 means CardInserted, and any other value means NotPresented. For example, byte 1 in
     * TransactionFetchingCardState gives TransactionInitializing with CardInserted, and mutate
     * then sends the INIT_TX command. A reply of any other shape drops to Disconnecting, and a
     * well-formed reply in an unlisted state throws.
     */
    private fun onCardStatus(current: ReaderState, response: CroneCommand) =
        if (response.status == 0 && response.size == 1)
            response.get(0)
                .let { if (it == 1.toByte()) CardPresenceState.CardInserted else CardPresenceState.NotPresented }
                .let { state ->
                    when (current) {
                        is DatecsReader.State.WaitingCardStatus ->
                            DatecsReader.State.CardPresentStatus(
                                info = current.info,
                                stats = current.stats.copy(cardPresenceState = state),
                                configuration = current.configuration,
                                transaction = current.transaction,
                                transactionConfig = current.transactionConfig,
                                payload = current.payload
                            )

                        is DatecsReader.State.FetchingCardPresenceStats -> {
                            // The presence read is the last step of the stats refresh (battery,
                            // then card presence), so the reader becomes Configured and the app
                            // can then ask for Ready or WaitingForAmount.
                            val stats = current.stats.copy(cardPresenceState = state)
                            DatecsReader.State.Configured(info = current.info, stats = stats, configuration = current.configuration)
                        }

                        is DatecsReader.State.TransactionFetchingCardState ->
                            DatecsReader.State.TransactionInitializing(
                                info = current.info,
                                stats = current.stats.copy(cardPresenceState = state),
                                configuration = current.configuration,
                                transaction = current.transaction,
                                descriptors = current.descriptors,
                                context = current.context,
                                command = current.command,
                                scheduledFailure = current.scheduledFailure
                            )

                        is DatecsReader.State.Disconnecting -> current

                        else ->
                            throw UnexpectedResponseForState(current, response)
                    }
                }
        else
            DatecsReader.State.Disconnecting

    /**
     * CHARGING_STARTED and CHARGING_STOPPED update isCharging only in Ready and WaitingForAmount;
     * in every other state the event leaves the state unchanged. The reply body is not read,
     * because the command code alone carries the new value.
     */
    private fun onChargeStateChanged(current: ReaderState, isCharging: Boolean) =
        when (current) {
            is DatecsReader.State.Ready ->
                DatecsReader.State.Ready(
                    info = current.info,
                    stats = current.stats.copy(isCharging = isCharging),
                    configuration = current.configuration
                )

            is DatecsReader.State.WaitingForAmount ->
                DatecsReader.State.WaitingForAmount(
                    info = current.info,
                    stats = current.stats.copy(isCharging = isCharging),
                    configuration = current.configuration
                )

            else -> current
        }

    /**
     * Final pairing reply. In DisplayingCheckValue, status 0 confirms the check value, the two
     * named status codes map to rejected and timed out, and any other code fails pairing. Outside
     * DisplayingCheckValue the reply is ignored.
     */
    private fun onCompletePairing(current: ReaderState, command: CroneCommand) =
        when (current) {
            is DatecsReader.State.DisplayingCheckValue ->
                when (command.status) {
                    0 -> DatecsReader.State.CheckValueConfirmed
                    STATUS_CHECK_VALUE_REJECTED -> DatecsReader.State.CheckValueRejected
                    STATUS_CHECK_VALUE_TIMOUT -> DatecsReader.State.CheckValueTimeout
                    else -> DatecsReader.State.PairingFailed
                }

            else -> current
        }

    /**
     * Collects one configuration reply. The raw bytes are appended to results only when the
     * reply's sequence equals that of the request it came with. A reply with no request, such as a
     * reader event or a replay, or one with another sequence, leaves the batch as it was. Results
     * keep arrival order, one entry per matched command.
     */
    private fun onConfigurationResponse(
        current: DatecsReader.State.ConfigurationBatch,
        command: CroneCommand?,
        response: CroneCommand
    ) = if (command != null && command.sequence == response.sequence)
        DatecsReader.State.ConfigurationBatch(
            info = current.info,
            configurationContext = current.configurationContext,
            commands = current.commands,
            results = current.results + response.rawData(),
            context = current.context
        )
    else
        current

    /**
     * Second pairing step. In PairingStarted, a status-0 reply moves to ConfirmShared carrying
     * every data byte of the reply, copied in order into a new array of the reply's size. A
     * non-zero status fails pairing, and other states ignore the reply.
     */
    private fun onConfirmShared(current: ReaderState, command: CroneCommand) =
        when (current) {
            is DatecsReader.State.PairingStarted -> when (command.status) {
                0 -> DatecsReader.State.ConfirmShared(
                    ByteArray(command.size).also { bytes -> command.asSequence().forEachIndexed { index, byte -> bytes[index] = byte } }
                )
                else -> DatecsReader.State.PairingFailed
            }

            else -> current
        }

    /**
     * The reader asks for cardholder verification on the device. With status 0,
     * TransactionInitialized and any other reader message switch to the OnDeviceCVMRequired
     * message. If that message is already current, the same instance is returned. A non-zero
     * status, or any other state, keeps the state.
     */
    private fun onDeviceCvmRequired(current: ReaderState, command: CroneCommand) =
        if (command.status == 0)
            when (current) {
                is DatecsReader.State.TransactionInitialized ->
                    DatecsReader.State.TransactionMessageFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        message = TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                        descriptors = current.descriptors,
                        context = current.context
                    )

                is DatecsReader.State.TransactionMessageFromReader ->
                    when (current.message) {
                        TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired -> current
                        else ->
                            DatecsReader.State.TransactionMessageFromReader(
                                info = current.info,
                                stats = current.stats,
                                configuration = current.configuration,
                                transaction = current.transaction,
                                message = TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                                descriptors = current.descriptors,
                                context = current.context
                            )
                    }

                else -> current
            }
        else
            current

    /**
     * Parses the DEVICE_INFO reply, which serves two moments. In Unknown, right after the link is
     * secured, it builds the CardReaderInfo and the reader becomes NotConfigured. In
     * FetchingBatteryStats it only copies the battery state and moves on to the card presence
     * fetch. A non-zero status, or a reply missing serial, capabilities or software, gives Invalid
     * in any state.
     */
    private fun onDeviceInfo(current: ReaderState, command: CroneCommand) =
        if (command.status == 0)
            command.toDeviceInfo().let { info ->
                if (info.serial != null && info.capabilities != null && info.software != null)
                    when (current) {
                        is DatecsReader.State.FetchingBatteryStats ->
                            DatecsReader.State.FetchingCardPresenceStats(
                                info = current.info,
                                configuration = current.configuration,
                                stats = current.stats.copy(batteryState = info.batteryState)
                            )

                        is DatecsReader.State.Unknown -> {
                            // Magstripe, contactless and integrated-reader support come from the
                            // reply. The third and fifth capability flags are fixed literals and
                            // are not read from it.
                            val capabilities = ReaderCapabilities(
                                info.capabilities.hasMagstripe,
                                info.capabilities.hasContactless,
                                true,
                                info.capabilities.isIntegratedReader,
                                false
                            )
                            // Name and color come from the constructor and the model is fixed.
                            // Serial, capabilities, software and the KSN size come from the reply.
                            val readerInfo = CardReaderInfo(ReaderModel.DatecsV3, name, color, info.serial, capabilities, info.software, info.dukptKsnSize)
                            DatecsReader.State.NotConfigured(readerInfo)
                        }

                        else -> current
                    }
                else
                    DatecsReader.State.Invalid
            }
        else
            DatecsReader.State.Invalid

    /**
     * Fourth pairing step. From NonceShared, status 0 means the reader moved to showing the check
     * value and the state becomes DisplayingCheckValue; any other status fails pairing.
     */
    private fun onDisplayCheckValue(current: ReaderState, command: CroneCommand) =
        when (current) {
            is DatecsReader.State.NonceShared ->
                when (command.status) {
                    0 -> DatecsReader.State.DisplayingCheckValue
                    else -> DatecsReader.State.PairingFailed
                }

            else -> current
        }

    /**
     * DISPLAY_SCREEN replies confirm the screen requested by mutate. Each Showing, Switching or
     * Display state moves to its shown or target state and keeps all of its fields. For example,
     * SwitchingToReady becomes Ready, ConfigurationStarting becomes ConfigurationStarted, and
     * DisplayApprovedMessage becomes ShowingApprovedMessage. Any other state keeps its value.
     */
    private fun onDisplayScreen(current: ReaderState, command: CroneCommand) =
        when (current) {
            is DatecsReader.State.SwitchingToReady -> DatecsReader.State.Ready(info = current.info, stats = current.stats, configuration = current.configuration)
            is DatecsReader.State.ConfigurationStarting -> DatecsReader.State.ConfigurationStarted(current.info, current.configurationContext)
            is DatecsReader.State.SwitchingToUpdating -> DatecsReader.State.UpdateStarted(current.info, current.stats, current.configuration)
            is DatecsReader.State.ShowingRemoveCardApprovedWithTip -> DatecsReader.State.ShownRemoveCardApprovedWithTip(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                current.command
            )
            is DatecsReader.State.ShowingRemoveCardMessage -> DatecsReader.State.RemoveCardMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )
            is DatecsReader.State.ShowingPaymentCanceledMessage -> DatecsReader.State.PaymentCanceledMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.reason
            )
            is DatecsReader.State.SwitchingToWaitingForAmount -> DatecsReader.State.WaitingForAmount(current.info, current.stats, current.configuration)
            is DatecsReader.State.ShowingThankYouMessage -> DatecsReader.State.ThankYouMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )
            is DatecsReader.State.DisplayApprovedMessage -> DatecsReader.State.ShowingApprovedMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )
            else -> current
        }

    /**
     * Shared handler for DISPLAY_TEXT and DISPLAY_PROMPT replies. On status 0, a shown
     * configuration error becomes ConfigurationFailed. The gratuity-error and installment prompts
     * become their shown states, unless CancelTransaction stored a failure while the prompt was on
     * screen; then the transaction is declined with that reason. A non-zero status disconnects,
     * except in ConfigurationStarting with the reset feature on.
     */
    private fun onDisplayText(current: ReaderState, command: CroneCommand) =
        if (command.status == 0)
            when (current) {
                is DatecsReader.State.ConfigurationFailing ->
                    DatecsReader.State.ConfigurationFailed(current.info, current.error)

                is DatecsReader.State.ShowingGratuityErrorMessage ->
                    if (current.failure != null)
                        // A cancel arrived while the gratuity error prompt was pending, so the
                        // decline waits until the prompt reply arrives. The transaction config is
                        // null.
                        DatecsReader.State.TransactionDeclined(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            null,
                            current.failure
                        )
                    else
                        DatecsReader.State.GratuityErrorMessageShown(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.requestType,
                            current.error
                        )

                is DatecsReader.State.ShowingWaitingForInstallmentMessage ->
                    if (current.failure == null)
                        // No cancel was stored during the prompt, so the app can now supply an
                        // installment choice through SelectInstallment.
                        DatecsReader.State.WaitingForInstallment(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.options
                        )
                    else DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        current.failure
                    )

                else -> current
            }
        else
            if (current is DatecsReader.State.ConfigurationStarting && isResettingAfterDisplayTextFailureEnabled())
                /**
                 * The reader status code is kept in Resetting. mutate then sends COMMAND_RESET and
                 * posts DisconnectTransport.
                 */
                DatecsReader.State.Resetting(command.status)
            else
                DatecsReader.State.Disconnecting

    /**
     * Collects descriptor replies for a transaction. A reply whose sequence matches its request is
     * appended in FetchDescriptorsBatch. In FetchDescriptorsCanceled, set by CancelTransaction,
     * the first matching reply ends the transaction as declined with the stored reason and no
     * transaction config. Unmatched replies, and other descriptor states, are left as they are.
     */
    private fun onFetchDescriptorsResponse(
        current: ReaderState,
        command: CroneCommand?,
        response: CroneCommand
    ) =
        if (command != null && command.sequence == response.sequence)
            when (current) {
                is DatecsReader.State.FetchDescriptorsBatch ->
                    DatecsReader.State.FetchDescriptorsBatch(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        commands = current.commands,
                        results = current.results + response.rawData()
                    )

                is DatecsReader.State.FetchDescriptorsCanceled ->
                    DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        current.reason
                    )

                else -> current
            }
        else
            current

    /**
     * Sequence-matched collection like onConfigurationResponse, here for software update
     * descriptors. The results list grows by one raw reply for each matched command, and the
     * configuration and context are copied.
     */
    private fun onFetchUpdateDescriptorsResponse(
        current: DatecsReader.State.FetchUpdateDescriptorsBatch,
        command: CroneCommand?,
        response: CroneCommand
    ) =
        if (command != null && command.sequence == response.sequence)
            DatecsReader.State.FetchUpdateDescriptorsBatch(
                info = current.info,
                configuration = current.configuration,
                commands = current.commands,
                results = current.results + response.rawData(),
                context = current.context
            )
        else
            current

    /**
     * Last pairing step. CheckValueConfirmed plus status 0 gives PairingFinished, after which
     * SetEncryption installs the channel key. Any other status fails pairing, and other states
     * ignore the reply.
     */
    private fun onFinalizeBonding(current: ReaderState, command: CroneCommand) =
        when (current) {
            is DatecsReader.State.CheckValueConfirmed ->
                when (command.status) {
                    0 -> DatecsReader.State.PairingFinished
                    else -> DatecsReader.State.PairingFailed
                }

            else -> current
        }

    /**
     * INIT_GRATUITY_V3 reply. A non-zero status is reported as GratuityProvided with amount 0 and
     * GeneralError, so the gratuity manager can react as it would to a failed tip. Status 0 keeps
     * WaitingForGratuity, because the amount arrives later in TIPPING_COMPLETED.
     */
    private fun onInitGratuity(current: ReaderState, response: CroneCommand) =
        when (current) {
            is DatecsReader.State.WaitingForGratuity ->
                if (response.status != 0)
                    DatecsReader.State.GratuityProvided(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.requestType,
                        current.maxPercentage,
                        current.allowCents,
                        0L,
                        GratuityManager.GratuityStatus.GeneralError
                    )
                else
                    current

            else -> current
        }

    /**
     * INIT_TX reply, accepted only in TransactionInitializing; any other state throws. On status
     * 0, if CancelTransaction scheduled a failure meanwhile, the state becomes
     * TransactionCanceling without a failure message, and mutate sends CANCEL_TX. Otherwise it
     * becomes TransactionInitialized. A non-zero status gives TransactionInitializationFailed,
     * which drops any scheduled failure; InitTransactionFailed then declines.
     */
    private fun onInitTransaction(current: ReaderState, command: CroneCommand) =
        if (current is DatecsReader.State.TransactionInitializing)
            if (command.status == 0)
                current.scheduledFailure.let { failure ->
                    if (failure != null)
                        DatecsReader.State.TransactionCanceling(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            failure,
                            false
                        )
                    else
                        DatecsReader.State.TransactionInitialized(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            descriptors = current.descriptors,
                            context = current.context
                        )
                }
            else
                DatecsReader.State.TransactionInitializationFailed(current.info, current.stats, current.configuration, current.transaction)
        else
            throw UnexpectedResponseForState(current, command)

    /**
     * Third pairing step. In ConfirmShared, a status-0 reply yields NonceShared with a
     * byte-for-byte copy of the reply data, placed behind a full-brightness step when that feature
     * is on. A non-zero status fails pairing.
     */
    private fun onNonceShared(current: ReaderState, command: CroneCommand) =
        when (current) {
            is DatecsReader.State.ConfirmShared ->
                when (command.status) {
                    0 ->
                        createSwitchingBrightnessOrNext(
                            brightnessLevel = 100.toByte(),
                            nextState = DatecsReader.State.NonceShared(
                                ByteArray(command.size).also { bytes -> command.asSequence().forEachIndexed { index, byte -> bytes[index] = byte } }
                            )
                        )

                    else -> DatecsReader.State.PairingFailed
                }

            else -> current
        }

    /**
     * Thrown by reply handlers when a reply cannot be handled in the current state. The message
     * names both, and the exception propagates out of action() to the caller that delivered the
     * reply.
     */
    class UnexpectedResponseForState(state: ReaderState, command: CroneCommand) :
        AssertionError("Command $command is not expected in state $state")
    /**
     * ONLINE_AUTH_REQUIRED: the reader wants an online decision. A non-zero status disconnects
     * first. From TransactionInitialized, a reader message, or either offline PIN state, the state
     * becomes TransactionConfirmedByReader. It carries the transaction updated with the reply's
     * CVM, the payment method read from the reply, and the raw reply as the only response entry.
     * During TransactionCanceling the state is kept, and any other state throws.
     */
    private fun onOnlineAuthRequired(current: ReaderState, response: CroneCommand): ReaderState {
        if (response.status != 0) return DatecsReader.State.Disconnecting

        return when (current) {
            is DatecsReader.State.TransactionInitialized ->
                DatecsReader.State.TransactionConfirmedByReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction.mutate(response.toCvm()),
                    descriptors = current.descriptors,
                    paymentMethod = response.toPaymentMethod(),
                    response = listOf(response.rawData()),
                    context = current.context,
                )

            is DatecsReader.State.TransactionMessageFromReader ->
                DatecsReader.State.TransactionConfirmedByReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction.mutate(response.toCvm()),
                    descriptors = current.descriptors,
                    paymentMethod = response.toPaymentMethod(),
                    response = listOf(response.rawData()),
                    context = current.context,
                )

            is DatecsReader.State.PinEntrance ->
                DatecsReader.State.TransactionConfirmedByReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction.mutate(response.toCvm()),
                    descriptors = current.descriptors,
                    paymentMethod = response.toPaymentMethod(),
                    response = listOf(response.rawData()),
                    context = current.context,
                )

            is DatecsReader.State.PinEntranceCanceledByReader ->
                DatecsReader.State.TransactionConfirmedByReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction.mutate(response.toCvm()),
                    descriptors = current.descriptors,
                    paymentMethod = response.toPaymentMethod(),
                    response = listOf(response.rawData()),
                    context = current.context,
                )

            is DatecsReader.State.TransactionCanceling -> {
                current.transaction.mutate(response.toCvm())
                current
            }
            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * Handles a reply while the authorizer batch has no command outstanding. The reply is queued
     * in events and the state becomes TransactionAuthBatchStandby, whatever the reply's sequence.
     * mutate replays the queue as Response actions once the batch is done or a fast contactless
     * result is put on hold.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatch,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState = DatecsReader.State.TransactionAuthBatchStandby(
        info = current.info,
        stats = current.stats,
        configuration = current.configuration,
        transaction = current.transaction,
        transactionConfig = current.transactionConfig,
        commands = current.commands,
        results = current.results,
        events = current.events + response,
        approvedPayload = current.approvedPayload,
        declinedPayload = current.declinedPayload,
    )

    /**
     * Both online PIN states lead to TransactionAuthRequired with a fresh dump of this reply. A
     * reader-side cancel also sets isTxStopped, so a later authorizer failure declines the payment.
     */
    private fun onOnlinePinCompleted(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.TransactionAuthRequired(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            response = listOf(response.rawData()),
        )

        is DatecsReader.State.OnlinePinEntranceCanceledByReader -> DatecsReader.State.TransactionAuthRequired(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            response = listOf(response.rawData()),
            isTxStopped = true,
        )

        is DatecsReader.State.TransactionValidating -> current
        is DatecsReader.State.TransactionValidated -> current
        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * PIN_DIGIT_ENTERED. The single data byte is stored as digits in every PIN state, including
     * those canceled by the app, so the value stays current while a cancel is pending. A non-zero
     * status, or a reply that is not exactly one byte, disconnects; an unlisted state throws.
     */
    private fun onPinDigitEntered(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0 || command.size != 1) return DatecsReader.State.Disconnecting
        val digits = command[0].toInt()

        return when (current) {
            is DatecsReader.State.PinEntrance ->
                DatecsReader.State.PinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = digits,
                    descriptors = current.descriptors,
                    context = current.context,
                )

            is DatecsReader.State.PinEntranceCanceledByApp ->
                DatecsReader.State.PinEntranceCanceledByApp(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = digits,
                    descriptors = current.descriptors,
                    context = current.context,
                )

            is DatecsReader.State.OnlinePinEntrance ->
                DatecsReader.State.OnlinePinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = digits,
                    transactionConfig = current.transactionConfig,
                )

            is DatecsReader.State.OnlinePinEntranceCanceledByApp ->
                DatecsReader.State.OnlinePinEntranceCanceledByApp(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = digits,
                    transactionConfig = current.transactionConfig,
                )

            else -> throw UnexpectedResponseForState(current, command)
        }
    }

    /**
     * PIN_ENTRY_CANCELED from the reader. Offline PinEntrance becomes PinEntranceCanceledByReader
     * and keeps its digits. OnlinePinEntrance becomes OnlinePinEntranceCanceledByReader; from
     * there, onOnlinePinCompleted marks the auth as stopped and onTransactionCompleted marks the
     * transaction canceled. States already canceled by the app, and all others, are kept. A
     * non-zero status disconnects.
     */
    private fun onPinEntranceCanceled(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) return DatecsReader.State.Disconnecting
        return when {
            current is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntranceCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                descriptors = current.descriptors,
                context = current.context,
            )

            current is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.OnlinePinEntranceCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                transactionConfig = current.transactionConfig,
            )

            current is DatecsReader.State.OnlinePinEntranceCanceledByApp -> current

            current is DatecsReader.State.PinEntranceCanceledByApp -> current

            else -> current
        }
    }

    /**
     * PIN_ENTRY_STARTED. Each accepted state moves to a PIN state with digits reset to 0.
     * TransactionInitialized, a reader message or a repeated start give offline PinEntrance.
     * TransactionAuthBatchDone, often reached by replaying an event queued during the batch, gives
     * OnlinePinEntrance. A non-zero status disconnects before the state is checked, and any other
     * state throws.
     */
    private fun onPinEntranceStarted(current: ReaderState, command: CroneCommand): ReaderState = when {
        command.status != 0 -> DatecsReader.State.Disconnecting

        current is DatecsReader.State.TransactionInitialized -> DatecsReader.State.PinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = 0,
            descriptors = current.descriptors,
            context = current.context,
        )

        current is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.PinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = 0,
            descriptors = current.descriptors,
            context = current.context,
        )

        current is DatecsReader.State.TransactionAuthBatchDone -> DatecsReader.State.OnlinePinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = 0,
            transactionConfig = current.transactionConfig,
        )

        // A second start while already entering a PIN restarts digits at 0 and keeps descriptors
        // and context.
        current is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = 0,
            descriptors = current.descriptors,
            context = current.context,
        )

        else -> throw UnexpectedResponseForState(current, command)
    }

    /**
     * SET_BRIGHTNESS reply. It releases the state wrapped by createSwitchingBrightnessOrNext
     * whatever the reply status, which is where that state's own mutate side effects begin. In any
     * other state the reply is ignored.
     */
    private fun onSetBrightness(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.SwitchingBrightness -> current.nextState
        else -> current
    }

    /**
     * Replies coded as START_PAIRING serve two states. In Unauthorized, status 0 starts pairing
     * with byte 0 and the length-prefixed data that follows. In VerifyKey the reply answers the
     * key check sent by mutate: status 0 moves to Unknown, where mutate installs the encryption
     * held by VerifyKey, and any other status gives InvalidKey.
     */
    private fun onStartPairing(current: ReaderState, command: CroneCommand): ReaderState = when {
        current is DatecsReader.State.Unauthorized -> {
            if (command.status != 0) {
                DatecsReader.State.PairingFailed
            } else {
                // Byte 1 holds the length of the data that follows from byte 2 on.
                val length = command[1]
                // Worked example: data [k, 3, a, b, c] gives PairingStarted(k, [a, b, c]), and any
                // bytes after the stated length are not copied.
                val data = ByteArray(length.toInt())
                command.asSequence().drop(2).take(length.toInt()).forEachIndexed { index, byte ->
                    data[index] = byte
                }
                DatecsReader.State.PairingStarted(command[0], data)
            }
        }

        current is DatecsReader.State.VerifyKey -> {
            if (command.status != 0) {
                DatecsReader.State.InvalidKey
            } else {
                DatecsReader.State.Unknown
            }
        }

        else -> current
    }

    /**
     * TIPPING_COMPLETED. In WaitingForGratuity, or while a tipping amount error is shown, the
     * reply is parsed into GratuityProvided, with its status mapped to Ok, Timeout, Canceled or
     * GeneralError. In CancelingGratuity it completes the cancel: the transaction is declined with
     * the stored reason and no transaction config. Other states ignore it.
     */
    private fun onTippingCompleted(current: ReaderState, response: CroneCommand): ReaderState = when {
        current is DatecsReader.State.WaitingForGratuity -> {
            response.parseToGratuityProvided(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                requestType = current.requestType,
                maxPercentage = current.maxPercentage,
                allowCents = current.allowCents
            )
        }

        current is DatecsReader.State.ShowingTippingAmountError -> {
            response.parseToGratuityProvided(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                requestType = current.requestType,
                maxPercentage = current.maxPercentage,
                allowCents = current.allowCents
            )
        }

        current is DatecsReader.State.CancelingGratuity -> {
            DatecsReader.State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                reason = current.reason,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = null,
            )
        }

        else -> current
    }

    /**
     * TIPPING_IN_PROGRESS events while tipping runs on the reader; a non-zero status keeps the
     * state. In WaitingForGratuity, AmountError and PayWithError become
     * TippingAmountErrorReceived, carrying the error and its style for the app to show. Any other
     * event is stored in a new WaitingForGratuity, and mutate does not resend the gratuity command
     * because the old state had the same type.
     */
    private fun onTippingInProgress(current: ReaderState, response: CroneCommand): ReaderState = when {
        current is DatecsReader.State.WaitingForGratuity -> {
            if (response.status != 0) {
                current
            } else {
                // Parsed only on status 0, and logged before any state is chosen.
                val tippingEvent = response.toTippingEvent()
                logger.d("tippingEvent: $tippingEvent")

                when (tippingEvent) {
                    is TippingEvent.AmountError -> {
                        DatecsReader.State.TippingAmountErrorReceived(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            requestType = current.requestType,
                            maxPercentage = current.maxPercentage,
                            allowCents = current.allowCents,
                            command = current.command,
                            error = tippingEvent.error,
                            style = tippingEvent.style,
                        )
                    }

                    is TippingEvent.PayWithError -> {
                        DatecsReader.State.TippingAmountErrorReceived(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            requestType = current.requestType,
                            maxPercentage = current.maxPercentage,
                            allowCents = current.allowCents,
                            command = current.command,
                            error = tippingEvent.error,
                            style = tippingEvent.style,
                        )
                    }

                    else -> {
                        DatecsReader.State.WaitingForGratuity(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            requestType = current.requestType,
                            maxPercentage = current.maxPercentage,
                            allowCents = current.allowCents,
                            command = current.command,
                            event = tippingEvent,
                        )
                    }
                }
            }
        }

        // While an amount error is on screen, a repeat of the same AmountError or any PayWithError
        // keeps the current state. A different AmountError is raised as a new
        // TippingAmountErrorReceived. Any other event returns to WaitingForGratuity with that
        // event, and mutate skips the resend because the old state is ShowingTippingAmountError.
        current is DatecsReader.State.ShowingTippingAmountError -> {
            if (response.status != 0) {
                current
            } else {
                when (val tippingEvent = response.toTippingEvent()) {
                    is TippingEvent.AmountError -> {
                        // The comparison is against the v3 error type of the error currently
                        // displayed, so only a change of error produces a new state.
                        if (tippingEvent.error != current.error.v3ErrorType) {
                            DatecsReader.State.TippingAmountErrorReceived(
                                info = current.info,
                                stats = current.stats,
                                configuration = current.configuration,
                                transaction = current.transaction,
                                requestType = current.requestType,
                                maxPercentage = current.maxPercentage,
                                allowCents = current.allowCents,
                                command = current.command,
                                error = tippingEvent.error,
                                style = tippingEvent.style,
                            )
                        } else {
                            current
                        }
                    }

                    is TippingEvent.PayWithError -> {
                        current
                    }

                    else -> {
                        DatecsReader.State.WaitingForGratuity(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            requestType = current.requestType,
                            maxPercentage = current.maxPercentage,
                            allowCents = current.allowCents,
                            command = current.command,
                            event = tippingEvent,
                        )
                    }
                }
            }
        }

        else -> current
    }

    /**
     * CANCEL_TX reply. In the app-canceled PIN states it returns to the matching PIN entry state
     * with digits kept, and the outcome then comes from the reader's later events, such as
     * TRANSACTION_COMPLETED. In TransactionCanceling, the device-idle status declines at once; any
     * other status gives TransactionCanceled. TransactionCanceledByReader keeps its state, and any
     * other state throws.
     */
    private fun onTransactionCanceled(current: ReaderState, command: CroneCommand): ReaderState = when {
        current is DatecsReader.State.PinEntranceCanceledByApp -> DatecsReader.State.PinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = current.digits,
            descriptors = current.descriptors,
            context = current.context,
        )

        current is DatecsReader.State.OnlinePinEntranceCanceledByApp -> DatecsReader.State.OnlinePinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = current.digits,
            transactionConfig = current.transactionConfig,
        )

        current is DatecsReader.State.TransactionCanceledByReader -> current
        current is DatecsReader.State.TransactionCanceling -> {
            // The idle status goes straight to TransactionDeclined without passing
            // TransactionCanceled, so mutate does not replay a stored completeEvent on this path.
            if (command.status == STATUS_CANCEL_TX_DEVICE_IDLE) {
                DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    reason = current.reason,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    showFailureMessage = current.showFailureMessage,
                )
            } else {
                // When mutate sees TransactionCanceling become TransactionCanceled, it posts any
                // stored completeEvent as a Response, and onTransactionCompleted then turns
                // TransactionCanceled into TransactionDeclined. If nothing was stored, the later
                // TRANSACTION_COMPLETED from the reader has the same effect.
                DatecsReader.State.TransactionCanceled(
                    info = current.info,
                    stats = current.stats,
                    reason = current.reason,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    showFailureMessage = current.showFailureMessage,
                )
            }
        }

        else -> throw UnexpectedResponseForState(current, command)
    }

    /**
     * Thrown by reducers, through throwIfConnected, when an action reaches a state that cannot
     * take it while the reader counts as connected. It propagates out of action() and command().
     */
    class UnexpectedActionForState(
        state: ReaderState,
        action: Action
    ) : AssertionError("Action $action is not supported in state $state")

    /**
     * TRANSACTION_COMPLETED, whose effect depends on the stage. Before online auth it becomes
     * TransactionCanceledByReader, with the transaction marked canceled and the raw reply kept for
     * validation. After the authorizer batch or online PIN it becomes TransactionValidating.
     * During a cancel it is stored or finishes the decline, fast contactless holds are released,
     * and it is ignored in states after validation. Unlisted states throw.
     */
    private fun onTransactionCompleted(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is State.TransactionInitialized -> State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()),
            current.context
        )
        is State.TransactionMessageFromReader -> State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()),
            current.context
        )
        is State.PinEntrance -> State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context
        )
        is State.PinEntranceCanceledByReader -> State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context
        )
        is State.PinEntranceCanceledByApp -> State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context
        )
        is State.Disconnecting -> current
        is State.TransactionConfirmedByReader -> State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context
        )
        is State.ConfigurationStarting,
        is State.Unknown,
        -> State.Disconnecting
        is State.TransactionInitializing -> State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context
        )
        is State.OnlinePinEntrance -> State.TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            listOf(response.rawData()),
            false
        )
        is State.OnlinePinEntranceCanceledByReader -> State.TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.transactionConfig,
            listOf(response.rawData()),
            false
        )
        is State.TransactionAuthBatchDone -> State.TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            listOf(response.rawData()),
            false
        )
        is State.TransactionCanceling -> State.TransactionCanceling(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
            current.showFailureMessage,
            response,
            current.transactionConfig
        )
        is State.TransactionCanceled -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.reason,
            current.showFailureMessage
        )

        is State.TransactionValidating,
        is State.TransactionValidated,
        is State.TransactionAuthFastContactlessRequestSent,
        is State.TransactionAuthFastContactlessApproved,
        is State.TransactionApproved,
        is State.DisplayApprovedMessage,
        is State.SignatureCollecting,
        is State.SignatureCollected,
        -> current
        is State.TransactionAuthFastContactlessApproveOnHold -> State.TransactionAuthFastContactlessApproved(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.approvedPayload,
            current.isDetachedFromReader
        )
        is State.TransactionAuthFastContactlessDeclinedOnHold -> State.TransactionAuthFastContactlessDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.declinedPayload,
            current.isDetachedFromReader
        )

        is State.TransactionAuthRequired -> when {
            // A status-0 completion while auth is required throws. A non-zero status moves to
            // TransactionAuthCanceled with the reply stored, and the next
            // TransactionAuthorizerBatch turns that state into TransactionValidating with the
            // stored reply as its response.
            response.status == 0 -> throw UnexpectedResponseForState(current, response)
            else -> State.TransactionAuthCanceled(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.transactionConfig,
                response
            )
        }
        is State.AttachedToTransport,
        -> current
        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * TRY_OTHER_CARD: with status 0, only TransactionInitialized switches to the UseAnotherCard
     * message. A reader message already shown is not replaced, and a non-zero status is ignored.
     */
    private fun onTryOtherCard(current: ReaderState, command: CroneCommand) = when (command.status) {
        0 -> when (current) {
            is State.TransactionInitialized -> State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.UseAnotherCard,
                current.descriptors,
                current.context
            )
            else -> current
        }
        else -> current
    }

    /**
     * TRY_OTHER_INTERFACE: with status 0, both TransactionInitialized and any current reader
     * message switch to the InsertCard message. UpdateTransaction later returns from that message
     * to TransactionInitialized.
     */
    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand) = when (command.status) {
        0 -> when (current) {
            is State.TransactionInitialized -> State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.InsertCard,
                current.descriptors,
                current.context
            )
            is State.TransactionMessageFromReader -> State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.InsertCard,
                current.descriptors,
                current.context
            )
            else -> current
        }
        else -> current
    }

    /**
     * Reply to one software update command. Only the reply whose sequence equals the outstanding
     * request counts; a null request never matches, and other replies keep the state. The raw
     * reply is appended to the InProgress results. The state then returns to UpdateBatch for the
     * next command, or, when StartTransaction arrived during this command, to TransactionStarted
     * with the update progress kept in stats.
     */
    private fun onUpdateBatchResponse(
        current: State.UpdateBatching,
        command: CroneCommand?,
        response: CroneCommand
    ) = when(command?.sequence) {
        response.sequence -> {
            val updateStatus = current.stats.updateStatus
            if (updateStatus !is DatecsSoftwareUpdater.Status.InProgress) {
                // The updater must already have moved the status to InProgress through
                // UpdateSetInProgress; any other status here throws.
                throw AssertionError("Not expected update status [$updateStatus] for current state [$current]")
            }
            val nextUpdateStatus = DatecsSoftwareUpdater.Status.InProgress(
                updateStatus.results + response.rawData(),
                updateStatus.commands,
                updateStatus.context
            )
            val nextStats = current.stats.copy(updateStatus = nextUpdateStatus)
            // The transaction stored by reduce(StartTransaction) during UpdateBatching decides
            // whether the update pauses here.
            when (val transaction = current.transaction) {
                null -> State.UpdateBatch(current.info, nextStats, current.configuration)
                else -> createSwitchingBrightnessOrNext(
                    100,
                    State.TransactionStarted(current.info, nextStats, current.configuration, transaction)
                )
            }
        }
        else -> current
    }

    /**
     * Builds GratuityProvided from a TIPPING_COMPLETED reply. The amount and the full event come
     * from toTippingCompletedEvent, which is parsed whatever the status. Status 0 maps to Ok, the
     * two named gratuity error codes map to Timeout and Canceled, and any other value maps to
     * GeneralError.
     */
    private fun CroneCommand.parseToGratuityProvided(
        info: CardReaderInfo,
        stats: CardReaderStats,
        configuration: ReaderConfiguration,
        transaction: TransactionInfo,
        requestType: GratuityRequestType,
        maxPercentage: Int,
        allowCents: Boolean
    ): State.GratuityProvided {
        val tippingCompletedEvent = toTippingCompletedEvent()
        val gratuityStatus = when(status) {
            0 -> GratuityManager.GratuityStatus.Ok
            GRATUITY_ERROR_TIMEOUT -> GratuityManager.GratuityStatus.Timeout
            GRATUITY_ERROR_CANCELED -> GratuityManager.GratuityStatus.Canceled
            else -> GratuityManager.GratuityStatus.GeneralError
        }
        return State.GratuityProvided(
            info,
            stats,
            configuration,
            transaction,
            requestType,
            maxPercentage,
            allowCents,
            tippingCompletedEvent.gratuityAmount,
            gratuityStatus,
            tippingCompletedEvent
        )
    }

    /**
     * Queues the action on the events loop instead of running it now. Transport callbacks and
     * mutate use it, so a follow-up action runs as its own update after the current transition has
     * finished.
     */
    private fun post(action: Action) = loop.post { this@DatecsReaderV3.action(action) }

    /**
     * Connect is accepted only from Initial or Disconnected. In AttachedToTransport, mutate
     * registers the observers, and a DisconnectTransport in that state then moves on to
     * Connecting, where mutate opens the link. In any other state Connect keeps the state.
     */
    private fun reduce(current: ReaderState, connect: Action.Connect) = when (current) {
        is ReaderState.Initial,
        is ReaderState.Disconnected,
        -> State.AttachedToTransport
        else -> current
    }

    /**
     * Sends one CroneCommand. Over Bluetooth, the reply later arrives through transportObserver.
     * Through the navigator, the reply callback posts a Response paired with this command so batch
     * states can match its sequence, and failures post CommandNotSent or CommandTimeout, which
     * most states turn into Disconnecting. hasResponse is passed unchanged to whichever transport
     * is used.
     */
    private fun sendCommandToTransport(command: CroneCommand, hasResponse: Boolean = true,) {
        fun bluetoothCommandBlock() {
            bluetoothTransport.command(ReaderV3Transport.Command.Send(command, hasResponse))
        }

        if (!isUsbTransportFeatureEnabled) {
            return bluetoothCommandBlock()
        }

        transportNavigator.sendCommand(
            command,
            hasResponse,
            ::bluetoothCommandBlock,
            { response -> post(Action.Response(command, response)) },
            { post(Action.CommandNotSent) },
            { post(Action.CommandTimeout) }
        )
    }

    /**
     * Installs the channel encryption on the active transport: directly on Bluetooth when the USB
     * feature is off, otherwise through the navigator with the Bluetooth call as its block. It is
     * called by SetEncryption right after pairing, and by mutate after a key check succeeds.
     */
    private fun setTransportEncryption(encryption: ChannelEncryption) {
        fun bluetoothCommandBlock() {
            bluetoothTransport.command(ReaderV3Transport.Command.Encrypt(encryption))
        }

        if (!isUsbTransportFeatureEnabled) {
            return bluetoothCommandBlock()
        }

        transportNavigator.setEncryption(encryption, ::bluetoothCommandBlock)
    }

    /**
     * Receiver form of throwIfConnected for the reducers. Its JVM signature would clash with
     * throwIfConnected(current, action), so JvmName gives it a separate name.
     */
    @JvmName("throwIfConnectedState")
    private fun ReaderState.throwIfConnected(action: Action) = throwIfConnected(this, action)

    /**
     * Fallback used by reducers. When the action does not fit a connected state it throws
     * UnexpectedActionForState. While isConnected is false, the state is returned unchanged, so
     * actions that arrive after a disconnect are dropped instead of failing.
     */
    private fun throwIfConnected(current: ReaderState, action: Action): ReaderState {
        if (current.isConnected()) {
            throw UnexpectedActionForState(current, action)
        }
        return current
    }
    /**
     * Reader for the Datecs device. Every ReaderCommand sent to this reader goes through command(),
     * which translates the command into an internal Action and schedules that action, rather than
     * running it on the caller's thread of logic. Connection, configuration, software update,
     * descriptor fetching, gratuity, installments, authorization, fast contactless, signature, card
     * removal and on-reader messages all enter through that single entry point. This keeps the
     * ordering of work on the device in one place. The logger and the ReaderState holder are passed in
     * by the creator, and this class does not build them itself.
     */
    // Maps each incoming reader command onto the matching internal action and schedules it.
    override fun command(command: ReaderCommand): Boolean {
        // Only the command's class name is logged, so its payload does not reach the log.
        logger.d("Scheduling command ${command.javaClass.simpleName}")
        // Each branch calls action() directly, so the reducer has run before command() returns,
        // and its Boolean is the update result. The three accessibility-mode commands throw
        // AssertionError. Any command without its own branch becomes a Request. reduce(Request)
        // forwards such a command to the reader only for pairing, GetInfo, debug and batch
        // commands, and the result of that path is negated.
        return when (command) {
            is DatecsReaderCommand.CheckSleep ->
                action(Action.CheckSleep)

            is ManagerReaderCommand.Connect ->
                action(Action.Connect)

            is ManagerReaderCommand.Disconnect ->
                action(Action.Disconnect)

            is ReaderCommand.WakeUp ->
                action(Action.WakeUp)

            is DatecsReaderCommand.SendWakeupChain ->
                action(Action.SendWakeupChain(command.data))

            is DatecsReaderCommand.SetupEncryption ->
                action(Action.SetEncryption(command.encryption))

            is DatecsReaderCommand.SetKeyIsNotValid ->
                action(Action.SetKeyIsInvalid)

            is ReaderConfigurator.Command.Start ->
                action(Action.ConfigurationStart(command.message, command.context))

            is ReaderConfigurator.Command.Batch ->
                action(Action.ConfigurationBatch(command.commands, command.context))

            is ReaderConfigurator.Command.BatchResult ->
                action(Action.ConfigurationBatchResult(command.results, command.context))

            is ReaderConfigurator.Command.FinishCommunication ->
                action(Action.FinishConfigurationCommand(command.namedCommands, command.softwareUpdate, command.pinByPassSupport))

            is ReaderConfigurator.Command.SetDone ->
                action(Action.ConfigurationDone(command.configuration))

            is ReaderConfigurator.Command.SetFailed ->
                action(Action.ConfigurationFailed(command.error, command.message))

            is ReaderConfigurator.Command.SetNotConfigured ->
                action(Action.SetNotConfiguredState)

            is DatecsUpdateDescriptorsFetcher.Command.Batch ->
                action(Action.UpdateDescriptorsBatch(command.context, command.commands))

            is DatecsUpdateDescriptorsFetcher.Command.Done ->
                action(Action.UpdateDescriptorsDone(command.status))

            is DatecsUpdateDescriptorsFetcher.Command.Failed ->
                action(Action.UpdateDescriptorsFailed(command.error, command.message))

            is TransactionReaderCommands.Start ->
                action(Action.StartTransaction(command.transaction))

            is TransactionReaderCommands.Approved ->
                action(Action.TransactionApproved(command.id, command.payload))

            is DatecsDescriptorsFetcherCommands.SetBatch ->
                action(Action.DescriptorFetcherBatch(command.commands))

            is DatecsDescriptorsFetcherCommands.SetHasDescriptors ->
                action(Action.SetHasDescriptors(command.descriptors))

            is DatecsDescriptorsFetcherCommands.Failed ->
                action(Action.DescriptorFetcherFailed(command.reason))

            is GratuityManager.Command.RequestGratuity ->
                action(Action.RequestGratuity(command.transaction, command.requestType, command.maxPercentage, command.allowCents, command.command))

            is GratuityManager.Command.SetGratuityValue ->
                action(Action.SetGratuityValue(command.transaction))

            is GratuityManager.Command.ShowErrorMessage ->
                action(Action.ShowGratuityErrorMessage(command.transactionId, command.message, command.error, command.readerPrompt))

            is GratuityManager.Command.ShowAmountError ->
                action(Action.ShowTippingAmountError(command.transactionId, command.message, command.error, command.readerPrompt))

            is GratuityManager.Command.CloseTippingAmountError ->
                action(Action.CloseTippingAmountError(command.transactionId))

            is GratuityManager.Command.CancelGratuity ->
                action(Action.CancelGratuity(command.transactionId, command.reason))

            is GratuityManager.Command.Failed ->
                action(Action.FailGratuity(command.transactionId, command.reason))

            is InstallmentManager.Command.WaitForInstallment ->
                action(Action.WaitForInstallment(command.id, command.options, command.message, command.readerPrompt))

            is InstallmentManager.Command.SelectInstallment ->
                action(Action.SelectInstallment(command.id, command.option))

            is InstallmentManager.Command.SetFinalAmount ->
                action(Action.SetFinalAmount(command.transaction))

            is InstallmentManager.Command.Failed ->
                action(Action.FailInstallment(command.transactionId, command.reason))

            is DatecsTransactionsInitializer.Command.RunCommand ->
                action(Action.InitTransaction(command.command, command.context))

            is DatecsTransactionsInitializer.Command.RequestAuth ->
                action(Action.RequestAuth(command.transactionId, command.config, command.response))

            is DatecsTransactionsInitializer.Command.RequestValidation ->
                action(Action.RequestValidation(command.transactionId, command.config, command.response))

            is DatecsTransactionsInitializer.Command.Failed ->
                action(Action.InitTransactionFailed(command.reason))

            is TransactionAuthorizerReaderCommand.Failed ->
                action(Action.TransactionAuthorizerFailed(command.id, command.reason, command.sendAbort))

            is TransactionAuthorizerReaderCommand.Batch ->
                action(Action.TransactionAuthorizerBatch(command.id, command.commands, command.transactionConfig, command.approvedPayload, command.declinedPayload))

            is TransactionAuthorizerReaderCommand.RunCommand ->
                action(Action.TransactionAuthorizerRunCommand(command.id, command.command))

            is TransactionAuthorizerReaderCommand.BatchDone ->
                action(Action.TransactionAuthorizerBatchDone(command.id))

            is TransactionAuthorizerReaderCommand.FastContactlessRequest ->
                action(Action.TransactionAuthorizerFastContactLessRequest(command.id))

            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold ->
                action(Action.TransactionAuthorizerFastContactlessApproveOnHold(command.id, command.approvedPayload))

            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold ->
                action(Action.TransactionAuthorizerFastContactlessDeclinedOnHold(command.transaction.id, command.declinedPayload))

            is TransactionAuthorizerReaderCommand.FastContactlessAbort ->
                action(Action.TransactionAuthorizerFastContactlessAbort(command.id, command.failureReason))

            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader ->
                action(Action.TransactionAuthorizerFcCompletedDetachedFromReader(command.id, command.approvedPayload))

            is TransactionAuthorizerReaderCommand.FastContactlessRestart ->
                action(Action.TransactionAuthorizerFastContactlessRestart(command.transaction, command.failureReason))

            is TransactionAuthorizerReaderCommand.FastContactlessFailed ->
                action(Action.TransactionAuthorizerFastContactlessFailed(command.id, command.reason))

            is RemoveCardCommand.GetCardStatus ->
                action(Action.GetCardStatus(command.transactionId))

            is RemoveCardCommand.ShowRemoveCardMessage ->
                action(Action.ShowRemoveCardMessage(command))

            is TransactionValidatorStateReaderCommand.Failed ->
                action(Action.SetValidationFailed(command.id, command.reason))

            is TransactionValidatorStateReaderCommand.SetValidated ->
                action(Action.SetTransactionValidated(command.id, command.payload))

            is TransactionValidatorStateReaderCommand.Restart ->
                action(Action.TransactionValidationRestart(command.transaction, command.failureReason))

            is RemoveCardCommand.SetCardIsRemoved ->
                action(Action.RemoveCard(command.transactionId))

            is TransactionReaderCommands.RequireSignature ->
                action(Action.TransactionRequireSignature(command.id, command.message, command.merchantInfo, command.payload, command.readerPrompt))

            is TransactionReaderCommands.SignatureCollected ->
                action(Action.TransactionSignatureCollected(command.id, command.signature))

            is TransactionSignatureCollectorReaderCommand.Failed ->
                action(Action.TransactionSignatureFailed(command.transactionId, command.reason))

            is TransactionApprovedMessageCommand.ShowApprovedMessage ->
                action(Action.ShowApprovedMessage(command.transactionId, command.message, command.readerPrompt))

            is TransactionApprovedMessageCommand.SetApprovedMessageShown ->
                action(Action.SetApprovedMessageShown(command.transactionId))

            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage ->
                action(Action.ShowPaymentCanceledMessage(command.transactionId, command.message, command.readerPrompt))

            is ThankYouMessageCommand.ShowThankYouMessage ->
                action(Action.ShowThankYouMessage(command.transactionId, command.message, command.readerPrompt))

            is TransactionReaderCommands.Complete ->
                action(Action.CompleteTransaction(command.id))

            is TransactionReaderCommands.Cancel ->
                action(Action.CancelTransaction(command.id, command.reason))

            is ManagerReaderCommand.SetReadyState ->
                action(Action.SetReady(command.showIdle, command.message, command.readerPrompt))

            is ManagerReaderCommand.SetWaitingAmount ->
                action(Action.SetWaitingForAmount(command.message, command.readerPrompt))

            is ManagerReaderCommand.StopTransaction ->
                action(Action.StopTransaction)

            is ManagerReaderCommand.SetUpdating ->
                action(Action.SetUpdating(command.message, command.readerPrompt))

            is DatecsSoftwareUpdater.Command.SetFailed ->
                action(Action.UpdateSetFailed(command.error))

            is DatecsSoftwareUpdater.Command.SetBatch ->
                action(Action.UpdateSetBatch)

            is DatecsSoftwareUpdater.Command.SetInProgress ->
                action(Action.UpdateSetInProgress(command.commands, command.context))

            is DatecsSoftwareUpdater.Command.RunCommand ->
                action(Action.UpdateRunCommand(command.command))

            is DatecsSoftwareUpdater.Command.SetRebooting ->
                action(Action.UpdateSetRebooting(command.command))

            is DatecsSoftwareUpdater.Command.Restart ->
                action(Action.UpdateRestart)

            is DatecsSoftwareUpdater.Command.Reconnect ->
                action(Action.UpdateReconnect)

            is DatecsSoftwareUpdater.Command.RebootTimeout ->
                action(Action.UpdateRebootTimeout)

            is TransactionPaymentMessagesManager.Command.ContinueTransaction ->
                action(Action.UpdateTransaction(command.transaction))

            is TransactionReaderCommands.RequestAccessibilityMode ->
                throw AssertionError("Not supported by external readers")

            is TransactionReaderCommands.ConfigureAccessibilityMode ->
                throw AssertionError("Not supported by external readers")

            is TransactionReaderCommands.CancelAccessibilityModeConfiguration ->
                throw AssertionError("Not supported by external readers")

            else ->
                !action(Action.Request(command))
        }
    }

    /**
     * The suppression applies to activeTransportType below. Both transport-type properties read
     * the navigator directly, and this class never sets them.
     */
    @Suppress("MemberVisibilityCanBePrivate")

    override val activeTransportType: StateFlow<TransportType?>
        get() = transportNavigator.transportType

    /**
     * Reported by the navigator; this class only reads it.
     */
    override val previousActiveTransportType: TransportType?
        get() = transportNavigator.previousActiveTransportType

    // Reacts to a reader state transition: sends the matching command to the
    // transport, shows the matching screen or posts the follow-up actions.
    internal fun mutate(old: ReaderState, state: ReaderState) {
        // Branches key on the new state, and many compare it with old so a command is sent only on
        // first entry. A state can be rebuilt with the same type, for example
        // TransactionInitializing after CancelTransaction adds a scheduled failure, and that must
        // not send INIT_TX again.
        when (state) {
            DatecsReader.State.AttachedToTransport -> {
                // AttachedToTransport is reached only through Connect from Initial or
                // Disconnected; arriving from Connecting is rejected here.
                if (old is ReaderState.Connecting) {
                    throw AssertionError("The state transition is not allowed")
                }
                // Both observers are registered with the events loop here and stay until the
                // Disconnected branch below removes them.
                userConfigState.addObserver(userConfigObserver, loop)
                bluetoothTransport.state.addObserver(transportObserver, loop)
            }
            is DatecsReader.State.UpdateReconnecting, is DatecsReader.State.Connecting -> {
                // Connecting and UpdateReconnecting may follow only DeepSleep (through
                // CheckSleep), AttachedToTransport (through a transport disconnect) or
                // UpdateApplying (through UpdateReconnect); any other old state throws.
                if (old !is DatecsReader.State.DeepSleep &&
                    old !is DatecsReader.State.AttachedToTransport &&
                    old !is DatecsReader.State.UpdateApplying
                ) {
                    throw AssertionError("The state transition is not allowed")
                }
                // The flag is true only for UpdateReconnecting, telling the navigator that this
                // connect follows an update reboot.
                connectToTransport(state is DatecsReader.State.UpdateReconnecting)
            }
            is DatecsReader.State.Unknown -> {
                // Only the VerifyKey path installs encryption here. After a fresh pairing,
                // reduce(SetEncryption) has already installed it before entering Unknown.
                if (old is DatecsReader.State.VerifyKey) {
                    setTransportEncryption(old.encryption)
                }
            }
            is DatecsReader.State.VerifyKey -> {
                // Sends the key check value of the stored encryption. The reply comes back coded
                // as START_PAIRING and is handled in onStartPairing.
                sendCommandToTransport(
                    DatecsReaderCommand.VerifyKey(state.encryption.kcv).toCroneCommand(sequence.nextValue())
                )
            }
            is DatecsReader.State.ConfigurationStarting -> {
                // Shows the configuring screen. Its DISPLAY_SCREEN reply moves to
                // ConfigurationStarted, a failing DISPLAY_TEXT reply may trigger Resetting, and a
                // TRANSACTION_COMPLETED in this state disconnects.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_SCREEN)
                        .data(buildDisplayScreenCommand(ReaderScreen.ConfiguringReader.id))
                        .build()
                )
                logger.d("Displaying ${ReaderScreen.ConfiguringReader.id} screen")
            }
            is DatecsReader.State.Resetting -> {
                // Reset is sent first, then DisconnectTransport is posted to run after this
                // transition. reduce maps Resetting, like any unlisted state, to Disconnected.
                sendCommandToTransport(CommandBuilder(sequence.nextValue(), COMMAND_RESET).build())
                post(Action.DisconnectTransport)
            }
            is DatecsReader.State.ConfigurationFailing -> {
                // Shows the configuration error text centered. The DISPLAY_TEXT reply then yields
                // ConfigurationFailed, from which SetNotConfigured returns to NotConfigured.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_TEXT)
                        .data(buildDisplayTextPayload(state.message, alignment = TEXT_ALIGNMENT_CENTER))
                        .build()
                )
            }
            is DatecsReader.State.AwaitingAwake -> {
                // The wake-up chain goes straight to the Bluetooth transport, not through the
                // navigator. The transport's ConnectedToRx event then turns AwaitingAwake into
                // Unauthorized.
                bluetoothTransport.command(ReaderV3Transport.Command.WakeUp(state.wakeUpChain))
            }
            is DatecsReader.State.FetchingBatteryStats -> {
                // Battery stats come from the same GetInfo request used after pairing.
                // onDeviceInfo in FetchingBatteryStats keeps only the battery state from the
                // reply.
                sendCommandToTransport(
                    ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue(), true)
                )
            }
            is DatecsReader.State.FetchingCardPresenceStats -> {
                // Card presence is fetched last; its reply gives Configured with the refreshed
                // stats.
                sendCommandToTransport(CommandBuilder(sequence.nextValue(), COMMAND_GET_CARD_STATUS).build())
            }
            is DatecsReader.State.SwitchingBrightness -> {
                // Sends the level chosen by the caller of createSwitchingBrightnessOrNext, for
                // example 100 at transaction start or 10 for an idle reader on battery. The reply
                // releases the wrapped state.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), COMMAND_SET_BRIGHTNESS)
                        .data(buildSetBrightnessCommand(state.level))
                        .build()
                )
            }
            is DatecsReader.State.SwitchingToReady -> {
                // Shows the Hello screen only on first entry. SetReady and SetWaitingForAmount
                // keep this state while it is pending, so nothing is resent.
                if (old !is DatecsReader.State.SwitchingToReady) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_SCREEN)
                            .data(buildDisplayScreenCommand(ReaderScreen.Hello.id))
                            .build()
                    )
                    logger.d("Displaying ${ReaderScreen.Hello} screen")
                }
            }
            is DatecsReader.State.SwitchingToWaitingForAmount -> {
                // Shows the waiting-for-amount screen once; its reply yields WaitingForAmount.
                if (old !is DatecsReader.State.SwitchingToWaitingForAmount) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_SCREEN)
                            .data(buildDisplayScreenCommand(ReaderScreen.WaitingForAmount.id))
                            .build()
                    )
                    logger.d("Displaying ${ReaderScreen.WaitingForAmount.id} screen")
                }
            }
            is DatecsReader.State.TransactionFetchingCardState -> {
                // Card status is queried before INIT_TX, and the reply moves to
                // TransactionInitializing, whose entry sends the init command. CancelTransaction
                // rebuilds this state with a scheduled failure, and the guard keeps the query from
                // being repeated.
                if (old !is DatecsReader.State.TransactionFetchingCardState) {
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), COMMAND_GET_CARD_STATUS).build())
                }
            }
            is DatecsReader.State.WaitingForGratuity -> {
                // The gratuity command is sent only on first entry. TIPPING_IN_PROGRESS and
                // CloseTippingAmountError rebuild WaitingForGratuity from itself or from the error
                // screen while tipping is still running on the reader.
                if (old !is DatecsReader.State.WaitingForGratuity &&
                    old !is DatecsReader.State.ShowingTippingAmountError
                ) {
                    val command = state.command
                        ?: throw AssertionError("In app tipping not implemented for reader")
                    sendCommandToTransport(command)
                }
            }
            is DatecsReader.State.CancelingGratuity -> {
                if (old !is DatecsReader.State.CancelingGratuity) {
                    // Sent once. The TIPPING_COMPLETED that follows turns CancelingGratuity into
                    // TransactionDeclined.
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), COMMAND_CANCEL_GRATUITY).build())
                }
            }
            is DatecsReader.State.ShowingGratuityErrorMessage -> {
                // Shows the gratuity error prompt once. The prompt must be non-null here, or the
                // non-null assertion throws. CancelTransaction rebuilds this state with a failure,
                // and the guard keeps the prompt from being sent again, so the DISPLAY_PROMPT
                // reply alone decides between shown and declined.
                if (old !is DatecsReader.State.ShowingGratuityErrorMessage) {
                    val builder = CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_PROMPT)
                    val readerPrompt = state.readerPrompt
                    sendCommandToTransport(
                        builder.data(buildDisplayPromptPayload(readerPrompt!!)).build()
                    )
                }
            }
            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                // Same pattern for the installment prompt. The prompt must be non-null, it is sent
                // once, and a cancel stored meanwhile turns the prompt reply into a decline
                // instead of WaitingForInstallment.
                if (old !is DatecsReader.State.ShowingWaitingForInstallmentMessage) {
                    val builder = CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_PROMPT)
                    val readerPrompt = state.readerPrompt
                    sendCommandToTransport(
                        builder.data(buildDisplayPromptPayload(readerPrompt!!)).build()
                    )
                }
            }
            is DatecsReader.State.TransactionInitializing -> {
                // Sends the INIT_TX command built in reduce(InitTransaction). A cancel rebuilds
                // this state with a scheduled failure; the guard stops a second INIT_TX, and the
                // reply then leads to TransactionCanceling instead.
                if (old !is DatecsReader.State.TransactionInitializing) {
                    sendCommandToTransport(state.command)
                }
            }
            is DatecsReader.State.TransactionAuthBatchWaiting -> {
                // Each TransactionAuthorizerRunCommand creates this state from Batch or Standby
                // and sends its command with a new sequence. Unmatched replies rebuild this state
                // with more queued events, and the guard prevents a resend.
                if (old !is DatecsReader.State.TransactionAuthBatchWaiting) {
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }
            is DatecsReader.State.PinEntranceCanceledByApp,
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                // Both cancel states share this branch, and a previous cancel state of either
                // kind suppresses the cancel command.
                if (old !is DatecsReader.State.PinEntranceCanceledByApp &&
                    old !is DatecsReader.State.OnlinePinEntranceCanceledByApp
                ) {
                    // CANCEL_TX is sent once per cancel. Its reply returns to the PIN entry state,
                    // and the reader's later TRANSACTION_COMPLETED ends the transaction.
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), COMMAND_CANCEL_TX).build())
                }
            }
            is DatecsReader.State.SignatureCollecting -> {
                // Shows the please-sign screen on every entry into SignatureCollecting;
                // TransactionSignatureCollected or a cancel moves on from here.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_SCREEN)
                        .data(buildDisplayScreenCommand(ReaderScreen.PleaseSign.id))
                        .build()
                )
                logger.d("Displaying ${ReaderScreen.PleaseSign} screen")
            }
            is DatecsReader.State.WaitingCardStatus -> {
                if (old !is DatecsReader.State.WaitingCardStatus) {
                    // Card presence is queried after the approved message. The reply gives
                    // CardPresentStatus, from which ShowRemoveCardMessage picks the screen.
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), COMMAND_GET_CARD_STATUS).build())
                }
            }
            is DatecsReader.State.ShowingRemoveCardMessage -> {
                if (old !is DatecsReader.State.ShowingRemoveCardMessage) {
                    // Worked example: a GratuityInfo.Value of 150 picks RemoveCard, because the
                    // approved-with-tip screen was already shown through
                    // ShowingRemoveCardApprovedWithTip. No gratuity, a zero amount or a non-Value
                    // gratuity picks ApprovedRemoveCard.
                    val hasTip = ((state.transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L) > 0L
                    val screen = when (hasTip) {
                        true -> ReaderScreen.RemoveCard
                        false -> ReaderScreen.ApprovedRemoveCard
                    }
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_SCREEN)
                            .data(buildDisplayScreenCommand(screen.id))
                            .build()
                    )
                    logger.d("Displaying ${screen.id} screen")
                }
            }
            is DatecsReader.State.ShowingRemoveCardApprovedWithTip -> {
                // Tip path: the approved-with-tip screen is shown once. Its reply gives
                // ShownRemoveCardApprovedWithTip, and the next ShowRemoveCardMessage shows the
                // remove-card screen.
                if (old !is DatecsReader.State.ShowingRemoveCardApprovedWithTip) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_SCREEN)
                            .data(buildDisplayScreenCommand(ReaderScreen.ApprovedThankYouWithTip.id))
                            .build()
                    )
                    logger.d("Displaying ${ReaderScreen.ApprovedThankYouWithTip.id} screen")
                }
            }
            is DatecsReader.State.DisplayApprovedMessage -> {
                // Uses the same positive-amount test as the remove-card screens. If this send
                // times out or is not sent, the timeout reducers treat a fast contactless payment
                // specially instead of disconnecting.
                val hasTip = ((state.transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L) > 0L
                val screen = when (hasTip) {
                    true -> ReaderScreen.ApprovedThankYouWithTip
                    false -> ReaderScreen.ApprovedThankYou
                }
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_SCREEN)
                        .data(buildDisplayScreenCommand(screen.id))
                        .build()
                )
                logger.d("Displaying ${screen.id} screen")
            }
            is DatecsReader.State.ShowingThankYouMessage -> {
                // Same screen choice as the approved message. The reply gives
                // ThankYouMessageShown, which CompleteTransaction finishes.
                val hasTip = ((state.transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L) > 0L
                val screen = when (hasTip) {
                    true -> ReaderScreen.ApprovedThankYouWithTip
                    false -> ReaderScreen.ApprovedThankYou
                }
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_SCREEN)
                        .data(buildDisplayScreenCommand(screen.id))
                        .build()
                )
                logger.d("Displaying ${screen.id} screen")
            }
            is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                // Only declined transactions with showFailureMessage reach this state. For the
                // others, ShowPaymentCanceledMessage goes straight to PaymentCanceledMessageShown
                // without a screen.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_SCREEN)
                        .data(buildDisplayScreenCommand(ReaderScreen.PaymentCancelled.id))
                        .build()
                )
                logger.d("Displaying ${ReaderScreen.PaymentCancelled.id} screen")
            }
            is DatecsReader.State.TransactionAuthBatchDone,
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold,
            is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold -> {
                // Replay the events collected while batching
                when (old) {
                    is DatecsReader.State.TransactionAuthBatch ->
                        old.events.map { Action.Response(null, it) }.forEach { post(it) }
                    is DatecsReader.State.TransactionAuthBatchStandby ->
                        old.events.map { Action.Response(null, it) }.forEach { post(it) }
                    else -> Unit
                }
            }
            is DatecsReader.State.TransactionCanceling -> {
                if (old !is DatecsReader.State.TransactionCanceling) {
                    // Sent once. Rebuilding TransactionCanceling to store a TRANSACTION_COMPLETED
                    // that arrived early must not resend the cancel.
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), COMMAND_CANCEL_TX).build())
                }
            }
            is DatecsReader.State.TransactionCanceled -> {
                if (old is DatecsReader.State.TransactionCanceling) {
                    // A completion event stored while canceling is replayed now, so
                    // onTransactionCompleted can turn TransactionCanceled into
                    // TransactionDeclined.
                    old.completeEvent?.let { post(Action.Response(null, it)) }
                }
            }
            is DatecsReader.State.SwitchingToUpdating -> {
                if (old !is DatecsReader.State.SwitchingToUpdating) {
                    // The update path shows the Hello screen once; its reply moves to
                    // UpdateStarted.
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), COMMAND_DISPLAY_SCREEN)
                            .data(buildDisplayScreenCommand(ReaderScreen.Hello.id))
                            .build()
                    )
                    logger.d("Displaying ${ReaderScreen.Hello} screen")
                }
            }
            is DatecsReader.State.UpdateBatching -> {
                if (old !is DatecsReader.State.UpdateBatching) {
                    // Each UpdateRunCommand enters from UpdateBatch and sends its command with a
                    // new sequence. StartTransaction rebuilds UpdateBatching with a pending
                    // transaction, and the guard prevents a resend.
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }
            is DatecsReader.State.UpdateRebooting -> {
                if (old !is DatecsReader.State.UpdateRebooting) {
                    // The reboot command is sent once. The transport disconnect that follows is
                    // mapped from the rebooting state to UpdateApplying.
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }
            is DatecsReader.State.TransactionCompletedDetachedFromReader -> {
                if (old !is DatecsReader.State.TransactionCompletedDetachedFromReader) {
                    // Entering a detached end state posts DisconnectTransport, which reduce maps
                    // to Disconnected, where the observers are removed.
                    post(Action.DisconnectTransport)
                }
            }
            is DatecsReader.State.TransactionFailedDetachedFromReader -> {
                if (old !is DatecsReader.State.TransactionFailedDetachedFromReader) {
                    // Same for the failed detached end: the posted DisconnectTransport ends the
                    // session.
                    post(Action.DisconnectTransport)
                }
            }
            is ReaderState.Disconnecting -> {
                // Every path into Disconnecting closes the transport. The DisconnectTransport that
                // follows leads to Disconnected.
                disconnectFromTransport()
            }
            is ReaderState.Disconnected -> {
                // The observers registered at AttachedToTransport are removed, so transport and
                // config events stop reaching this reader until the next Connect.
                bluetoothTransport.state.removeObserver(transportObserver)
                userConfigState.removeObserver(userConfigObserver)
            }
            else -> Unit
        }
    }

    // Dispatches each action to its specific reducer
    internal fun reduce(current: ReaderState, action: Action): ReaderState = when (action) {
        is Action.Connect -> reduce(current, action)
        is Action.Disconnect -> reduce(current, action)
        is Action.DisconnectTransport -> reduce(current, action)
        is Action.Connected -> reduce(current, action)
        is Action.AwaitingRx -> reduce(current, action)
        is Action.Request -> reduce(current, action)
        is Action.Response -> reduce(current, action)
        is Action.SetEncryption -> reduce(current, action)
        is Action.SetKeyIsInvalid -> reduce(current, action)
        is Action.CommandTimeout -> reduce(current, action)
        is Action.CommandNotSent -> reduce(current, action)
        is Action.ConfigurationStart -> reduce(current, action)
        is Action.ConfigurationBatch -> reduce(current, action)
        is Action.ConfigurationBatchResult -> reduce(current, action)
        is Action.FinishConfigurationCommand -> reduce(current, action)
        is Action.ConfigurationFailed -> reduce(current, action)
        is Action.ConfigurationDone -> reduce(current, action)
        is Action.SetNotConfiguredState -> reduce(current, action)
        is Action.UpdateDescriptorsBatch -> reduce(current, action)
        is Action.UpdateDescriptorsDone -> reduce(current, action)
        is Action.UpdateDescriptorsFailed -> reduce(current, action)
        is Action.StartTransaction -> reduce(current, action)
        is Action.TransactionApproved -> reduce(current, action)
        is Action.DescriptorFetcherBatch -> reduce(current, action)
        is Action.DescriptorFetcherFailed -> reduce(current, action)
        is Action.SetHasDescriptors -> reduce(current, action)
        is Action.RequestGratuity -> reduce(current, action)
        is Action.CancelGratuity -> reduce(current, action)
        is Action.FailGratuity -> reduce(current, action)
        is Action.SetGratuityValue -> reduce(current, action)
        is Action.ShowGratuityErrorMessage -> reduce(current, action)
        is Action.ShowTippingAmountError -> reduce(current, action)
        is Action.CloseTippingAmountError -> reduce(current, action)
        is Action.FailInstallment -> reduce(current, action)
        is Action.WaitForInstallment -> reduce(current, action)
        is Action.SelectInstallment -> reduce(current, action)
        is Action.SetFinalAmount -> reduce(current, action)
        is Action.InitTransaction -> reduce(current, action)
        is Action.RequestAuth -> reduce(current, action)
        is Action.RequestValidation -> reduce(current, action)
        is Action.InitTransactionFailed -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactLessRequest -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessAbort -> reduce(current, action)
        is Action.TransactionAuthorizerFcCompletedDetachedFromReader -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessFailed -> reduce(current, action)
        is Action.TransactionAuthorizerFailed -> reduce(current, action)
        is Action.WakeUp -> reduce(current, action)
        is Action.SendWakeupChain -> reduce(current, action)
        is Action.TransactionAuthorizerBatch -> reduce(current, action)
        is Action.TransactionAuthorizerBatchDone -> reduce(current, action)
        is Action.TransactionAuthorizerRunCommand -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessApproveOnHold -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessDeclinedOnHold -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessRestart -> reduce(current, action)
        is Action.GetCardStatus -> reduce(current, action)
        is Action.ShowRemoveCardMessage -> reduce(current, action)
        is Action.SetTransactionValidated -> reduce(current, action)
        is Action.TransactionValidationRestart -> reduce(current, action)
        is Action.SetValidationFailed -> reduce(current, action)
        is Action.RemoveCard -> reduce(current, action)
        is Action.TransactionRequireSignature -> reduce(current, action)
        is Action.TransactionSignatureCollected -> reduce(current, action)
        is Action.TransactionSignatureFailed -> reduce(current, action)
        is Action.ShowApprovedMessage -> reduce(current, action)
        is Action.SetApprovedMessageShown -> reduce(current, action)
        is Action.ShowPaymentCanceledMessage -> reduce(current, action)
        is Action.ShowThankYouMessage -> reduce(current, action)
        is Action.CompleteTransaction -> reduce(current, action)
        is Action.CancelTransaction -> reduce(current, action)
        is Action.SetReady -> reduce(current, action)
        is Action.SetWaitingForAmount -> reduce(current, action)
        is Action.StopTransaction -> reduce(current, action)
        is Action.CheckSleep -> reduce(current, action)
        is Action.SetUpdating -> reduce(current, action)
        is Action.UpdateSetInProgress -> reduce(current, action)
        is Action.UpdateRunCommand -> reduce(current, action)
        is Action.UpdateSetFailed -> reduce(current, action)
        is Action.UpdateSetBatch -> reduce(current, action)
        is Action.UpdateSetRebooting -> reduce(current, action)
        is Action.UpdateRestart -> reduce(current, action)
        is Action.UpdateReconnect -> reduce(current, action)
        is Action.UpdateRebootTimeout -> reduce(current, action)
        is Action.UpdateTransaction -> reduce(current, action)
    }

    /**
     * Standby keeps absorbing replies as queued events while the authorizer prepares its next
     * command. The result is the same as for a reply in TransactionAuthBatch.
     */
    private fun onOnlineAuthResponse(current: DatecsReader.State.TransactionAuthBatchStandby, command: CroneCommand?, response: CroneCommand): ReaderState =
        DatecsReader.State.TransactionAuthBatchStandby(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results,
            events = current.events + response,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload
        )

    /**
     * CheckSleep acts only in DeepSleep, moving to Connecting, where mutate reconnects; in any
     * other state it keeps the state.
     */
    private fun reduce(current: ReaderState, sleep: Action.CheckSleep): ReaderState = when(current) {
        is DatecsReader.State.DeepSleep -> DatecsReader.State.Connecting
        else -> current
    }

    /**
     * Reply while an authorizer command is outstanding. A reply whose sequence equals that
     * command's is its answer: the raw bytes join results and the state returns to
     * TransactionAuthBatch for the next step. Any other reply, such as a PIN or completion event,
     * is queued in events, and the state keeps waiting on the same command. A null request never
     * matches.
     */
    private fun onOnlineAuthResponse(current: DatecsReader.State.TransactionAuthBatchWaiting, command: CroneCommand?, response: CroneCommand): ReaderState = when(command?.sequence) {
        response.sequence -> DatecsReader.State.TransactionAuthBatch(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results + response.rawData(),
            events = current.events,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload
        )
        else -> DatecsReader.State.TransactionAuthBatchWaiting(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results,
            events = current.events + response,
            command = current.command,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload
        )
    }

    /**
     * Full disconnect requested by the app or the navigator. Initial, Disconnecting and
     * Disconnected stay as they are; every other state goes to Disconnecting, whose mutate branch
     * closes the transport.
     */
    private fun reduce(current: ReaderState, disconnect: Action.Disconnect): ReaderState = when(current) {
        is ReaderState.Initial, is ReaderState.Disconnecting, is ReaderState.Disconnected -> current
        else -> DatecsReader.State.Disconnecting
    }

    /**
     * Reply form of throwIfConnected: it throws UnexpectedResponseForState while connected and
     * otherwise returns the state.
     */
    private fun throwIfConnected(current: ReaderState, response: CroneCommand): ReaderState = when {
        current.isConnected() -> throw UnexpectedResponseForState(current, response)
        else -> current
    }

    /**
     * Handles loss of the transport. The navigator is told on every call, with or without the USB
     * feature. Most states end as Disconnected, but some carry the loss forward: a rebooting
     * update waits in UpdateApplying, an attached reader starts Connecting, a reader falling
     * asleep enters DeepSleep, and states after authorization mark themselves detached so the flow
     * can still finish without the reader.
     */
    private fun reduce(current: ReaderState, transport: Action.DisconnectTransport): ReaderState {
        transportNavigator.disconnect()
        return when(current) {
            is UpdateReaderStates.Rebooting -> DatecsReader.State.UpdateApplying(current.info, current.stats, current.configuration)
            is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting
            is DatecsReader.State.FallingInSleep -> DatecsReader.State.DeepSleep
            is DatecsReader.State.TransactionValidating -> DatecsReader.State.TransactionValidating(
                current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.response, true)
            is DatecsReader.State.TransactionValidated -> DatecsReader.State.TransactionValidated(
                current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload, true)
            is DatecsReader.State.TransactionAuthBatchWaiting -> if (current.approvedPayload != null)
                // An outstanding command with an approved fast contactless payload becomes a
                // command failure, keeping the transaction. Without that payload the reader is
                // just Disconnected.
                DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                    current.info, current.stats, current.configuration, current.transaction, current.transactionConfig)
            else DatecsReader.State.Disconnected
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                current.info, current.stats, current.configuration, current.transaction, current.transactionConfig)
            is DatecsReader.State.SignatureCollected -> DatecsReader.State.SignatureCollected(
                current.info, current.stats, current.configuration, current.transaction, current.transactionConfig,
                current.merchantInfo, current.payload, current.signature, true)
            is DatecsReader.State.TransactionApproved -> DatecsReader.State.TransactionCompletedDetachedFromReader(
                current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
            else -> DatecsReader.State.Disconnected
        }
    }

    private fun reduce(current: ReaderState, connected: Action.Connected): ReaderState = when {
        // ConnectedToRx opens a session from Connecting, Sleeping, AwaitingAwake or the
        // post-update reconnect. Each session starts Unauthorized, where pairing or the key check
        // follows; other states ignore the event.
        current == DatecsReader.State.Connecting || current is DatecsReader.State.Sleeping || current is DatecsReader.State.AwaitingAwake
                || current is DatecsReader.State.UpdateReconnecting -> DatecsReader.State.Unauthorized
        else -> current
    }

    /**
     * AwaitingForPower. While WakingUp or rebooting the event is ignored. In Connecting it gives
     * Sleeping with cnData kept for the wake-up. In any other state it gives FallingInSleep, which
     * a following transport disconnect turns into DeepSleep.
     */
    private fun reduce(current: ReaderState, rx: Action.AwaitingRx): ReaderState = when (current) {
        is ReaderState.WakingUp, is UpdateReaderStates.Rebooting -> current
        is DatecsReader.State.Connecting -> DatecsReader.State.Sleeping(rx.cnData)
        else -> DatecsReader.State.FallingInSleep
    }


    /**
     * Generic form of the state gates in reduce(Request): it sends only when the current state is
     * T, and otherwise logs that the command was dropped.
     */
    private inline fun <reified T : ReaderState> doSendIfInState(current: ReaderState, command: ReaderCommand) {
        if (current !is T) {
            logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            return
        }

        doSend(command)
    }

    /**
     * Forwards a raw reader command only in the state that expects it. This enforces the pairing
     * order Unauthorized, PairingStarted, ConfirmShared, NonceShared, CheckValueConfirmed, allows
     * GetInfo only in Unknown, and batch commands only in their batch states. DebugCommand is
     * always sent. Commands of other types send nothing. The state never changes here; replies
     * arrive later as Response actions.
     */
    private fun reduce(current: ReaderState, request: Action.Request): ReaderState {
        when (val command = request.command) {
            is DatecsReaderCommand.StartPairing -> if (current !is Unauthorized) {
                logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            } else {
                doSend(command)
            }
            is DatecsReaderCommand.ShareConfirm -> if (current !is PairingStarted) {
                logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            } else {
                doSend(command)
            }
            is DatecsReaderCommand.ShareNonce -> if (current !is ConfirmShared) {
                logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            } else {
                doSend(command)
            }
            is DatecsReaderCommand.DisplayCheckValue -> if (current !is NonceShared) {
                logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            } else {
                doSend(command)
            }
            is DatecsReaderCommand.FinalizeBonding -> if (current !is CheckValueConfirmed) {
                logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            } else {
                doSend(command)
            }
            is DatecsReaderCommand.DebugCommand -> doSend(request.command)
            is ManagerReaderCommand.GetInfo -> if (current !is ReaderState.Unknown) {
                logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            } else {
                doSend(command)
            }

            // Configuration
            is ReaderConfigurator.Command.BatchCommand -> if (current !is ConfigurationBatch) {
                logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            } else {
                doSend(command)
            }
            is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> when (current) {
                is FetchUpdateDescriptorsBatch -> doSend(command)
                else -> logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            }
            is DatecsDescriptorsFetcherCommands.RunCommand -> when (current) {
                is FetchDescriptorsBatch -> doSend(command)
                else -> logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            }
        }
        return current
    }

    /**
     * Routes a reply. Batch states take it first, before the validity check and the debugger hook,
     * and judge it by sequence alone. Otherwise an invalid reply disconnects, and a valid one is
     * dispatched on its command code to its handler; unknown codes are only logged. Every
     * non-batch reply is then passed to CommandDebugger.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    private fun reduce(current: ReaderState, response: Action.Response): ReaderState {
        var newState = current

        when (newState) {
            is ConfigurationBatch -> return onConfigurationResponse(newState, response.request, response.response)
            is FetchUpdateDescriptorsBatch -> return onFetchUpdateDescriptorsResponse(newState, response.request, response.response)
            is DatecsDescriptorsFetcherStates -> return onFetchDescriptorsResponse(newState, response.request, response.response)
            is TransactionAuthBatch -> return onOnlineAuthResponse(newState, response.request, response.response)
            is TransactionAuthBatchStandby -> return onOnlineAuthResponse(newState, response.request, response.response)
            is TransactionAuthBatchWaiting -> return onOnlineAuthResponse(newState, response.request, response.response)
            is UpdateBatching -> return onUpdateBatchResponse(newState, response.request, response.response)
        }

        // Reached only outside batch states; any malformed reply ends the session.
        if (!response.response.isValid) {
            logger.d("Not valid command received: ${response.response}")
            return Disconnecting
        }

        when (response.response.command) {
            // Each handler gets the current state and the full reply and returns the next state; a
            // handler may throw for a reply it cannot accept in that state.
            COMMAND_GET_CARD_STATUS -> newState = onCardStatus(newState, response.response)
            COMMAND_DEVICE_INFO -> newState = onDeviceInfo(newState, response.response)
            COMMAND_COMPLETE_PAIRING -> newState = onCompletePairing(newState, response.response)
            COMMAND_START_PAIRING -> newState = onStartPairing(newState, response.response)
            COMMAND_CONFIRMATION_VALUE -> newState = onConfirmShared(newState, response.response)
            COMMAND_NONCE_VALUE -> newState = onNonceShared(newState, response.response)
            COMMAND_DISPLAY_CHECK_VALUE -> newState = onDisplayCheckValue(newState, response.response)
            COMMAND_FINALIZE_BONDING -> newState = onFinalizeBonding(newState, response.response)
            COMMAND_TRANSACTION_COMPLETED -> newState = onTransactionCompleted(newState, response.response)
            COMMAND_TIPPING_COMPLETED -> newState = onTippingCompleted(newState, response.response)
            COMMAND_CANCEL_TX -> newState = onTransactionCanceled(newState, response.response)
            // Insert, swipe and contactless read share onCardPresented and differ only in the
            // recorded presence kind.
            COMMAND_CARD_INSERTED -> newState = onCardPresented(newState, CardPresenceState.CardInserted)
            COMMAND_CARD_REMOVED -> newState = onCardRemoved(newState, response.response)
            COMMAND_CARD_SWIPED -> newState = onCardPresented(newState, CardPresenceState.CardSwiped)
            COMMAND_CTLS_CARD_READ -> newState = onCardPresented(newState, CardPresenceState.CtlsCardRead)
            COMMAND_TRY_OTHER_CARD -> newState = onTryOtherCard(newState, response.response)
            COMMAND_TRY_OTHER_INTERFACE -> newState = onTryOtherInterface(newState, response.response)
            COMMAND_INIT_TX -> newState = onInitTransaction(newState, response.response)
            COMMAND_ONLINE_AUTH_REQUIRED -> newState = onOnlineAuthRequired(newState, response.response)
            COMMAND_ONLINE_PIN_COMPLETED -> newState = onOnlinePinCompleted(newState, response.response)
            COMMAND_PIN_DIGIT_ENTERED -> newState = onPinDigitEntered(newState, response.response)
            COMMAND_DISPLAY_SCREEN -> newState = onDisplayScreen(newState, response.response)
            COMMAND_CHARGING_STARTED -> newState = onChargeStateChanged(newState, true)
            COMMAND_CHARGING_STOPPED -> newState = onChargeStateChanged(newState, false)
            COMMAND_SET_BRIGHTNESS -> newState = onSetBrightness(newState, response.response)
            COMMAND_PIN_ENTRY_CANCELED -> newState = onPinEntranceCanceled(newState, response.response)
            COMMAND_PIN_ENTRY_STARTED -> newState = onPinEntranceStarted(newState, response.response)
            // Text and prompt replies are handled alike. The gratuity and installment prompts use
            // COMMAND_DISPLAY_PROMPT and the configuration error uses COMMAND_DISPLAY_TEXT.
            COMMAND_DISPLAY_TEXT, COMMAND_DISPLAY_PROMPT -> newState = onDisplayText(newState, response.response)
            COMMAND_INIT_GRATUITY_V3 -> newState = onInitGratuity(newState, response.response)
            COMMAND_TIPPING_IN_PROGRESS -> newState = onTippingInProgress(newState, response.response)
            COMMAND_DEVICE_CVM_REQUIRED -> newState = onDeviceCvmRequired(newState, response.response)
            else -> logger.e("Unknown command received: ${response.response}")
        }

        // Called for every non-batch reply, including unknown codes, once the next state has been
        // computed.
        CommandDebugger.onCommandResponse(response.response)

        return newState
    }

    /**
     * SetEncryption serves two moments. In Unauthorized it starts a key check through VerifyKey,
     * and the encryption is installed only after the reader accepts it. In PairingFinished the key
     * was just agreed, so it is installed at once and the reader goes to Unknown. Other states
     * keep their value.
     */
    private fun reduce(current: ReaderState, encryption: Action.SetEncryption): ReaderState {
        var newState = current
        if (newState is Unauthorized) return VerifyKey(encryption.encryption)
        if (newState is PairingFinished) {
            setTransportEncryption(encryption.encryption)
            newState = Unknown
        }

        return newState
    }

    /**
     * The key is reported as invalid. This is only meaningful while Unauthorized, giving Invalid;
     * elsewhere it throws if connected.
     */
    private fun reduce(current: ReaderState, invalid: Action.SetKeyIsInvalid): ReaderState {
        return if (current is Unauthorized) Invalid else throwIfConnected(current, invalid)
    }

    /**
     * A command got no reply in time. A pending command with an approved fast contactless payload
     * becomes TransactionAuthFastContactlessCommandFailed, and a fast contactless approved message
     * becomes TransactionAuthFcDisplayApprovedMessageFailed, so the approval is kept. Otherwise
     * the reader disconnects, unless it is already disconnected or rebooting.
     */
    private fun reduce(current: ReaderState, timeout: Action.CommandTimeout): ReaderState {
        var newState = current
        when {
            newState is TransactionAuthBatchWaiting -> {
                val waiting: TransactionAuthBatchWaiting = newState
                newState = if (waiting.approvedPayload != null) {
                    TransactionAuthFastContactlessCommandFailed(
                        waiting.info,
                        waiting.stats,
                        waiting.configuration,
                        waiting.transaction,
                        waiting.transactionConfig
                    )
                } else {
                    Disconnecting
                }
            }
            newState is DisplayApprovedMessage -> {
                val displayApprovedMessage: DisplayApprovedMessage = newState
                newState = if (displayApprovedMessage.isFastContactlessTx) {
                    TransactionAuthFcDisplayApprovedMessageFailed(
                        displayApprovedMessage.info,
                        displayApprovedMessage.stats,
                        displayApprovedMessage.configuration,
                        displayApprovedMessage.transaction,
                        displayApprovedMessage.transactionConfig,
                        displayApprovedMessage.payload
                    )
                } else {
                    Disconnecting
                }
            }
            // Example: a timeout in Ready gives Disconnecting, while a timeout in an update reboot
            // state keeps that state.
            newState !is ReaderState.Disconnected && newState !is UpdateReaderStates.Rebooting -> newState = Disconnecting
        }

        return newState
    }

    /**
     * Same outcomes as a timeout, for a command the transport could not send.
     */
    private fun reduce(current: ReaderState, sent: Action.CommandNotSent): ReaderState {
        var newState = current
        when {
            newState is TransactionAuthBatchWaiting -> {
                val waiting: TransactionAuthBatchWaiting = newState
                newState = if (waiting.approvedPayload != null) {
                    TransactionAuthFastContactlessCommandFailed(
                        waiting.info,
                        waiting.stats,
                        waiting.configuration,
                        waiting.transaction,
                        waiting.transactionConfig
                    )
                } else {
                    Disconnecting
                }
            }
            newState is DisplayApprovedMessage -> {
                val displayApprovedMessage: DisplayApprovedMessage = newState
                newState = if (displayApprovedMessage.isFastContactlessTx) {
                    TransactionAuthFcDisplayApprovedMessageFailed(
                        displayApprovedMessage.info,
                        displayApprovedMessage.stats,
                        displayApprovedMessage.configuration,
                        displayApprovedMessage.transaction,
                        displayApprovedMessage.transactionConfig,
                        displayApprovedMessage.payload
                    )
                } else {
                    Disconnecting
                }
            }
            newState !is ReaderState.Disconnected && newState !is UpdateReaderStates.Rebooting -> newState = Disconnecting
        }

        return newState
    }

    /**
     * Configuration may start only from NotConfigured; elsewhere the request is ignored. mutate
     * then shows the configuring screen.
     */
    private fun reduce(current: ReaderState, start: Action.ConfigurationStart): ReaderState {
        return if (current is NotConfigured) ConfigurationStarting(current.info, start.message, start.context) else current
    }

    /**
     * Each batch from the configurator starts with empty results, either right after the
     * configuring screen or after the previous batch result was recorded. Other states ignore it.
     */
    private fun reduce(current: ReaderState, batch: Action.ConfigurationBatch): ReaderState {
        var newState = current
        if (newState is ConfigurationStarted) {
            val started: ConfigurationStarted = newState
            newState = ConfigurationBatch(started.info, started.configurationContext, batch.commands, listOf(), batch.context)
        } else if (newState is ConfigurationResult) {
            val result: ConfigurationResult = newState
            newState = ConfigurationBatch(result.info, result.configurationContext, batch.commands, listOf(), batch.context)
        }

        return newState
    }

    /**
     * A configuration failure at any of the four configuration steps shows the error text through
     * ConfigurationFailing; outside those steps it is ignored.
     */
    private fun reduce(current: ReaderState, failed: Action.ConfigurationFailed): ReaderState {
        var newState = current
        if (newState is ConfigurationStarted) {
            newState = ConfigurationFailing(newState.info, failed.error, failed.message)
        } else if (newState is ConfigurationBatch) {
            newState = ConfigurationFailing(newState.info, failed.error, failed.message)
        } else if (newState is ConfigurationCommunicationFinished) {
            newState = ConfigurationFailing(newState.info, failed.error, failed.message)
        } else if (newState is ConfigurationResult) {
            newState = ConfigurationFailing(newState.info, failed.error, failed.message)
        }
        return newState
    }

    /**
     * Closes configuration communication after the last batch result, keeping the named commands,
     * the software update info and the PIN bypass support.
     */
    private fun reduce(current: ReaderState, command: Action.FinishConfigurationCommand): ReaderState {
        return if (current is ConfigurationResult) {
            ConfigurationCommunicationFinished(
                current.info,
                command.namedCommands,
                command.softwareUpdate,
                command.pinByPassSupport
            )
        } else {
            current
        }
    }

    /**
     * Configuration is done either after the batches or directly from ConfigurationStarted with no
     * batch. The reader then fetches update descriptors with the final configuration. Other
     * connected states throw.
     */
    private fun reduce(current: ReaderState, done: Action.ConfigurationDone): ReaderState {
        return if (current is ConfigurationCommunicationFinished) {
            FetchUpdateDescriptors(current.info, done.configuration)
        } else if (current is ConfigurationStarted) {
            FetchUpdateDescriptors(current.info, done.configuration)
        } else {
            throwIfConnected(current, done)
        }
    }

    /**
     * Records the batch results as ConfigurationResult, after which another batch or
     * FinishConfigurationCommand can follow.
     */
    private fun reduce(current: ReaderState, result: Action.ConfigurationBatchResult): ReaderState {
        return if (current is ConfigurationBatch) {
            ConfigurationResult(current.info, current.configurationContext, result.result, result.context)
        } else {
            throwIfConnected(current, result)
        }
    }

    /**
     * Only ConfigurationFailed can go back to NotConfigured, from where configuration may start
     * again.
     */
    private fun reduce(current: ReaderState, state: Action.SetNotConfiguredState): ReaderState {
        return when (current) {
            is ConfigurationFailed -> NotConfigured(current.info)
            else -> throwIfConnected(current, state)
        }
    }

    /**
     * Starts an update descriptors batch with empty results. Its RunCommand requests are forwarded
     * by reduce(Request) only in FetchUpdateDescriptorsBatch.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateDescriptorsBatch): ReaderState {
        return if (current is FetchUpdateDescriptors) {
            FetchUpdateDescriptorsBatch(current.info, current.configuration, batch.commands, listOf(), batch.context)
        } else {
            throwIfConnected(current, batch)
        }
    }
    // The reduce overloads turn a reader state and an action into the next reader state.

    private fun reduce(current: ReaderState, done: UpdateDescriptorsDone): ReaderState {
        // Descriptors are done, with or without a batch. New stats are created with the reported
        // update status, and the stats refresh starts with the battery fetch.
        return when (current) {
            is FetchUpdateDescriptors -> FetchingBatteryStats(
                current.info,
                current.configuration,
                CardReaderStats.create(status = done.status)
            )
            is FetchUpdateDescriptorsBatch -> FetchingBatteryStats(
                current.info,
                current.configuration,
                CardReaderStats.create(status = done.status)
            )
            else -> current.throwIfConnected(done)
        }
    }

    /**
     * A descriptor failure is shown like a configuration failure and ends in ConfigurationFailed.
     */
    private fun reduce(current: ReaderState, failed: UpdateDescriptorsFailed): ReaderState {
        return when (current) {
            is FetchUpdateDescriptors -> ConfigurationFailing(current.info, failed.error, failed.message)
            is FetchUpdateDescriptorsBatch -> ConfigurationFailing(current.info, failed.error, failed.message)
            else -> current.throwIfConnected(failed)
        }
    }

    /**
     * A transaction may start while idle or at a pause in a software update. During UpdateBatching
     * the transaction is only stored, and onUpdateBatchResponse starts it once the outstanding
     * update command is answered. Other connected states throw.
     */
    private fun reduce(current: ReaderState, transaction: StartTransaction): ReaderState {
        val newState = when (current) {
            is Ready -> TransactionStarted(current.info, current.stats, current.configuration, transaction.transaction)
            is WaitingForAmount -> TransactionStarted(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction
            )
            is UpdateStarted -> TransactionStarted(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction
            )
            is UpdateFailed -> TransactionStarted(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction
            )
            is UpdateBatch -> TransactionStarted(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction
            )
            is UpdateBatching -> UpdateBatching(
                current.info,
                current.stats,
                current.configuration,
                current.command,
                transaction.transaction
            )
            else -> current.throwIfConnected(transaction)
        }
        return if (newState is TransactionStarted) { // set brightness level at the start of next transaction
            createSwitchingBrightnessOrNext(100, newState)
        } else newState // any next state with TransactionStarted will be set brightness to 100%
    }

    /**
     * The descriptor fetch begins once the final amount is known, with empty results.
     */
    private fun reduce(current: ReaderState, batch: DescriptorFetcherBatch): ReaderState {
        return when (current) {
            is HasFinalAmount -> FetchDescriptorsBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.commands,
                listOf()
            )
            else -> current.throwIfConnected(batch)
        }
    }

    /**
     * A descriptor fetch failure declines the transaction with no transaction config.
     */
    private fun reduce(current: ReaderState, failed: DescriptorFetcherFailed): ReaderState {
        return when (current) {
            is HasFinalAmount -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                failed.reason
            )
            else -> current.throwIfConnected(failed)
        }
    }

    /**
     * SetHasDescriptors: after a cancel during the fetch, the transaction is now declined with the
     * stored reason; otherwise the descriptors are kept for transaction init.
     */
    private fun reduce(current: ReaderState, descriptors: SetHasDescriptors): ReaderState {
        return when (current) {
            is FetchDescriptorsCanceled -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                current.reason
            )
            is FetchDescriptorsBatch -> HasDescriptors(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                descriptors.descriptors
            )
            else -> current.throwIfConnected(descriptors)
        }
    }

    /**
     * Applies only to a transaction state with the same id; otherwise it is ignored. Unsupported
     * types, or reader software older than the type's minimum version, give
     * GratuityTypeNotSupported, from which SetGratuityValue continues without a tip. From
     * TransactionStarted, or on a retry from the shown error, the command is built with the next
     * sequence and WaitingForGratuity sends it. Declined, failing or completed transactions ignore
     * it.
     */
    private fun reduce(current: ReaderState, gratuity: RequestGratuity): ReaderState {
        return if (current is TransactionReaderStates && current.transaction.id == gratuity.transaction.id) {
            when {
                gratuity.requestType !is GratuityRequestType.Total &&
                    gratuity.requestType !is GratuityRequestType.Extra &&
                    gratuity.requestType !is GratuityRequestType.Percent -> GratuityTypeNotSupported(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    gratuity.requestType,
                    gratuity.maxPercentage,
                    gratuity.allowCents
                )
                // if version < gratuity.requestType.minPAVersionCode
                current.info.software.softwareVersionCode < gratuity.requestType.minPAVersionCode -> GratuityTypeNotSupported(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    gratuity.requestType,
                    gratuity.maxPercentage,
                    gratuity.allowCents,
                )
                current is TransactionStarted ->
                    WaitingForGratuity(
                        current.info,
                        current.stats,
                        current.configuration,
                        gratuity.transaction,
                        gratuity.requestType,
                        gratuity.maxPercentage,
                        gratuity.allowCents,
                        gratuity.command.toCroneCommand(sequence.nextValue())
                    )
                // if gratuity re-requested from tipping error message
                current is GratuityErrorMessageShown ->
                    WaitingForGratuity(
                        current.info,
                        current.stats,
                        current.configuration,
                        gratuity.transaction,
                        gratuity.requestType,
                        gratuity.maxPercentage,
                        gratuity.allowCents,
                        gratuity.command.toCroneCommand(sequence.nextValue())
                    )
                // A gratuity request that arrives after the transaction ended is ignored rather
                // than thrown.
                current is TransactionDeclined ||
                current is TransactionReaderStates.Failing ||
                current is TransactionReaderStates.Completed
                -> current
                else -> current.throwIfConnected(gratuity)
            }
        } else current
    }

    /**
     * Second step of a gratuity cancel. CancelTransaction first sets CancelGratuityRequested, and
     * this action, for the same id, moves to CancelingGratuity so mutate sends CANCEL_GRATUITY.
     */
    private fun reduce(current: ReaderState, gratuity: CancelGratuity): ReaderState {
        return if (current is CancelGratuityRequested &&
            current.transaction.id == gratuity.id
        ) {
            CancelingGratuity(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                gratuity.reason
            )
        } else current.throwIfConnected(gratuity)
    }

    /**
     * A gratuity failure declines the transaction either before tipping began or after the amount
     * came back.
     */
    private fun reduce(current: ReaderState, gratuity: FailGratuity): ReaderState {
        return if (current is TransactionStarted && current.transaction.id == gratuity.id
        ) {
            TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                gratuity.reason
            )
        } else {
            if (current is GratuityProvided && current.transaction.id == gratuity.id) {
                TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    gratuity.reason
                )
            } else {
                current.throwIfConnected(gratuity)
            }
        }
    }

    /**
     * The gratuity step ends with the updated transaction: directly from TransactionStarted, from
     * GratuityProvided with its tipping event kept, or from GratuityTypeNotSupported to continue
     * without a tip.
     */
    private fun reduce(current: ReaderState, value: SetGratuityValue): ReaderState {
        return if (current is TransactionStarted && current.transaction.id == value.transaction.id) {
            HasGratuityValue(
                current.info,
                current.stats,
                current.configuration,
                value.transaction
            )
        } else {
            if (current is GratuityProvided && current.transaction.id == value.transaction.id) {
                HasGratuityValue(
                    current.info,
                    current.stats,
                    current.configuration,
                    value.transaction,
                    current.tippingCompletedEvent
                )
            } else if (current is GratuityTypeNotSupported &&
                current.transaction.id == value.transaction.id
            ) { // continue tx
                HasGratuityValue(
                    current.info,
                    current.stats,
                    current.configuration,
                    value.transaction
                )
            } else {
                current.throwIfConnected(value)
            }
        }
    }

    /**
     * Shows a gratuity error after GratuityProvided for the same transaction; other connected
     * states throw.
     */
    private fun reduce(current: ReaderState, message: ShowGratuityErrorMessage): ReaderState {
        return if (current is GratuityProvided && current.transaction.id == message.id) {
            ShowingGratuityErrorMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                message.error,
                message.message,
                readerPrompt = message.readerPrompt
            )
        } else {
            current.throwIfConnected(message)
        }
    }

    /**
     * Moves the amount error received from the reader to its shown state for the same id. Unlike
     * most reducers, a mismatch is ignored without throwing.
     */
    private fun reduce(current: ReaderState, e: ShowTippingAmountError): ReaderState {
        return if (current is TippingAmountErrorReceived && current.transaction.id == e.id) {
            ShowingTippingAmountError(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                e.error,
                e.message,
                command = current.command,
                readerPrompt = e.readerPrompt
            )
        } else current
    }

    /**
     * Closing the amount error returns to waiting with no event and the same reader command.
     * mutate does not resend that command because the old state is ShowingTippingAmountError.
     */
    private fun reduce(current: ReaderState, e: CloseTippingAmountError): ReaderState {
        return if (current is ShowingTippingAmountError) {
            // if gratuity re-requested from tipping error message
            WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                current.command,
                null
            )
        } else current
    }

    /**
     * An installment failure declines the transaction before or during installment selection.
     */
    private fun reduce(current: ReaderState, installment: FailInstallment): ReaderState {
        return if (current is HasGratuityValue && current.transaction.id == installment.id) {
            TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                installment.reason
            )
        } else {
            if (current is WaitingForInstallment && current.transaction.id == installment.id) {
                TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    installment.reason
                )
            } else {
                current.throwIfConnected(installment)
            }
        }
    }

    /**
     * Installment choice starts by showing the prompt, with the failure slot empty, so the prompt
     * reply leads to WaitingForInstallment unless a cancel fills the slot first.
     */
    private fun reduce(current: ReaderState, installment: WaitForInstallment): ReaderState {
        return if (current is HasGratuityValue && current.transaction.id == installment.id) {
            ShowingWaitingForInstallmentMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                installment.options,
                installment.message,
                null,
                installment.readerPrompt
            )
        } else {
            current.throwIfConnected(installment)
        }
    }

    /**
     * Stores the chosen option; SetFinalAmount then moves on.
     */
    private fun reduce(current: ReaderState, installment: SelectInstallment): ReaderState {
        return if (current is WaitingForInstallment && current.transaction.id == installment.id) {
            InstallmentSelected(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                installment.option
            )
        } else {
            current.throwIfConnected(installment)
        }
    }

    /**
     * The final amount comes from the gratuity step directly or after an installment choice, and
     * the transaction is replaced by the one given.
     */
    private fun reduce(current: ReaderState, amount: SetFinalAmount): ReaderState {
        return if (current is HasGratuityValue && current.transaction.id == amount.transaction.id) {
            HasFinalAmount(
                current.info,
                current.stats,
                current.configuration,
                amount.transaction
            )
        } else {
            if (current is InstallmentSelected && current.transaction.id == amount.transaction.id) {
                HasFinalAmount(
                    current.info,
                    current.stats,
                    current.configuration,
                    amount.transaction
                )
            } else {
                current.throwIfConnected(amount)
            }
        }
    }

    /**
     * Transaction init starts from HasDescriptors. The init command is built now, using up its
     * sequence number, but it is sent only after the card status check in
     * TransactionFetchingCardState.
     */
    private fun reduce(current: ReaderState, transaction: InitTransaction): ReaderState {
        return when (current) {
            is HasDescriptors -> TransactionFetchingCardState(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.descriptors,
                transaction.context,
                transaction.command.toCroneCommand(sequence.nextValue())
            )
            else -> current.throwIfConnected(transaction)
        }
    }

    /**
     * Online auth is requested for the transaction the reader confirmed; the given config and
     * response become the auth state's data.
     */
    private fun reduce(current: ReaderState, auth: RequestAuth): ReaderState {
        return if (current is TransactionConfirmedByReader && current.transaction.id == auth.id) {
            TransactionAuthRequired(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                auth.config,
                auth.response
            )
        } else {
            current.throwIfConnected(auth)
        }
    }

    /**
     * A transaction canceled by the reader still goes through validation, starting attached to the
     * reader.
     */
    private fun reduce(current: ReaderState, validation: RequestValidation): ReaderState {
        return if (current is TransactionCanceledByReader && current.transaction.id == validation.id) {
            TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                validation.config,
                validation.response,
                false
            )
        } else {
            current.throwIfConnected(validation)
        }
    }

    /**
     * A wake-up request for a sleeping reader. WakingUp keeps cnValue until the wake-up chain is
     * supplied; other states ignore the request.
     */
    private fun reduce(current: ReaderState, up: WakeUp): ReaderState {
        return if (current is Sleeping) WakingUp(current.cnValue)
        else current
    }

    /**
     * The chain is sent by mutate on entering AwaitingAwake.
     */
    private fun reduce(current: ReaderState, chain: SendWakeupChain): ReaderState {
        return if (current is WakingUp) AwaitingAwake(chain.data)
        else current.throwIfConnected(chain)
    }

    /**
     * An init failure declines the transaction, either before init began or after the reader
     * refused INIT_TX.
     */
    private fun reduce(current: ReaderState, failed: InitTransactionFailed): ReaderState {
        return when (current) {
            is HasDescriptors -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                failed.reason
            )
            is TransactionInitializationFailed -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                failed.reason
            )
            else -> current.throwIfConnected(failed)
        }
    }


    /**
     * Start of an authorizer batch. From TransactionAuthCanceled it goes to TransactionValidating
     * with the stored completion reply. From TransactionAuthRequired or a sent fast contactless
     * request, it opens TransactionAuthBatch with empty results and events, plus any fast
     * contactless payloads. Mismatched ids and other states are ignored.
     */
    private fun reduce(current: ReaderState, batch: Action.TransactionAuthorizerBatch) = when {
        current is DatecsReader.State.TransactionAuthCanceled && current.transaction.id == batch.id ->
            DatecsReader.State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.transactionConfig,
                listOf(current.event.rawData()),
                false
            )
        current is DatecsReader.State.TransactionAuthRequired &&
                current.transaction.id == batch.id ->
            DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.transactionConfig,
                batch.commands,
                emptyList(),
                emptyList(),
                batch.approvedPayload,
                batch.declinedPayload
            )
        current is DatecsReader.State.TransactionAuthFastContactlessRequestSent &&
                current.transaction.id == batch.id -> DatecsReader.State.TransactionAuthBatch(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            batch.transactionConfig,
            batch.commands,
            emptyList(),
            emptyList(),
            batch.approvedPayload,
            batch.declinedPayload
        )
        else -> current
    }

    /**
     * Each authorizer command moves the batch into waiting, keeping results and queued events;
     * mutate sends the command.
     */
    private fun reduce(
        current: ReaderState,
        command: Action.TransactionAuthorizerRunCommand
    ) =
        when (current) {
            is DatecsReader.State.TransactionAuthBatch -> DatecsReader.State.TransactionAuthBatchWaiting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results,
                current.events,
                command.command,
                current.approvedPayload,
                current.declinedPayload
            )
            is DatecsReader.State.TransactionAuthBatchStandby -> DatecsReader.State.TransactionAuthBatchWaiting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results,
                current.events,
                command.command,
                current.approvedPayload,
                current.declinedPayload
            )
            else -> this.throwIfConnected(current, command)
        }

    /**
     * Authorizer failure for the matching transaction. Detached fast contactless states fail
     * detached. States where the reader already stopped, or where an approval is held, decline
     * without a cancel. Otherwise TransactionCanceling sends CANCEL_TX to the reader, with
     * showFailureMessage false only when sendAbort is set on a sent fast contactless request.
     */
    private fun reduce(
        current: ReaderState,
        failed: Action.TransactionAuthorizerFailed
    ) = when {
        current is TransactionAuthorizerState &&
                current.transaction.id == failed.id -> when {
            current is DatecsReader.State.TransactionAuthFastContactlessRequestSent -> when {
                current.isDetachedFromReader -> DatecsReader.State.TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats, current.configuration,
                    current.transaction, current.transactionConfig, failed.reason
                )
                current.isTxStopped -> DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats, current.configuration,
                    current.transaction, current.transactionConfig, failed.reason
                )
                // With sendAbort the transaction config is kept and no failure message is shown;
                // without it the message is shown and the config is dropped.
                failed.sendAbort -> DatecsReader.State.TransactionCanceling(
                    current.info,
                    current.stats, current.configuration,
                    current.transaction, failed.reason, showFailureMessage = false,
                    completeEvent = null,
                    transactionConfig = current.transactionConfig
                )
                else -> DatecsReader.State.TransactionCanceling(
                    current.info,
                    current.stats, current.configuration,
                    current.transaction, failed.reason, showFailureMessage = true,
                    completeEvent = null, transactionConfig = null
                )
            }
            current is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> when {
                current.isDetachedFromReader -> DatecsReader.State.TransactionFailedDetachedFromReader(
                    current.info, current.stats, current.configuration,
                    current.transaction, current.transactionConfig, failed.reason
                )
                else -> DatecsReader.State.TransactionDeclined(
                    current.info, current.stats, current.configuration,
                    current.transaction, current.transactionConfig, failed.reason
                )
            }
            current is DatecsReader.State.TransactionAuthFastContactlessApproved -> when {
                current.isDetachedFromReader -> DatecsReader.State.TransactionFailedDetachedFromReader(
                    current.info, current.stats, current.configuration,
                    current.transaction, current.transactionConfig, failed.reason
                )
                else -> DatecsReader.State.TransactionDeclined(
                    current.info, current.stats, current.configuration,
                    current.transaction, current.transactionConfig, failed.reason
                )
            }
            // Kotlin groups this condition as (TransactionAuthRequired and isTxStopped) or
            // TransactionAuthCanceled.
            current is DatecsReader.State.TransactionAuthRequired &&
                    current.isTxStopped
                    || current is DatecsReader.State.TransactionAuthCanceled ->
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    failed.reason
                )
            else -> DatecsReader.State.TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                failed.reason,
                showFailureMessage = true,
                completeEvent = null
            )
        }
        else -> current
    }

    /**
     * A fast contactless failure for the matching transaction declines, or fails detached when the
     * reader link was lost; no cancel is sent to the reader.
     */
    private fun reduce(
        current: ReaderState,
        failed: Action.TransactionAuthorizerFastContactlessFailed
    ) =
        when {
            current is TransactionAuthorizerState &&
                    current.transaction.id == failed.id -> when {
                current is DatecsReader.State.TransactionAuthFastContactlessDeclined ->
                    when {
                        current.isDetachedFromReader ->
                            DatecsReader.State.TransactionFailedDetachedFromReader(
                                current.info,
                                current.stats, current.configuration,
                                current.transaction, current.transactionConfig, failed.reason
                            )
                        else -> DatecsReader.State.TransactionDeclined(
                            current.info,
                            current.stats, current.configuration,
                            current.transaction, current.transactionConfig, failed.reason
                        )
                    }
                current is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold ->
                    when {
                        current.isDetachedFromReader ->
                            DatecsReader.State.TransactionFailedDetachedFromReader(
                                current.info, current.stats, current.configuration,
                                current.transaction, current.transactionConfig, failed.reason
                            )
                        else -> DatecsReader.State.TransactionDeclined(
                            current.info, current.stats, current.configuration,
                            current.transaction, current.transactionConfig, failed.reason
                        )
                    }
                current is DatecsReader.State.TransactionAuthFastContactlessApproved ->
                    when {
                        current.isDetachedFromReader ->
                            DatecsReader.State.TransactionFailedDetachedFromReader(
                                current.info, current.stats, current.configuration,
                                current.transaction, current.transactionConfig, failed.reason
                            )
                        else -> DatecsReader.State.TransactionDeclined(
                            current.info, current.stats, current.configuration,
                            current.transaction, current.transactionConfig, failed.reason
                        )
                    }
                else -> DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats, current.configuration,
                    current.transaction, current.transactionConfig, failed.reason
                )
            }
            else -> current
        }

    /**
     * The batch is done: the state becomes TransactionAuthBatchDone, and mutate replays the queued
     * events so a PIN start or completion caught during the batch is handled now. Repeats during
     * online PIN, or after done, are ignored.
     */
    private fun reduce(
        current: ReaderState,
        done: Action.TransactionAuthorizerBatchDone
    ) = when (current) {
        is DatecsReader.State.TransactionAuthBatch ->
            DatecsReader.State.TransactionAuthBatchDone(
                current.info, current.stats,
                current.configuration, current.transaction,
                current.transactionConfig
            )
        is DatecsReader.State.TransactionAuthBatchStandby ->
            DatecsReader.State.TransactionAuthBatchDone(
                current.info, current.stats,
                current.configuration, current.transaction,
                current.transactionConfig
            )
        is DatecsReader.State.OnlinePinEntrance,
        is DatecsReader.State.TransactionAuthBatchDone -> current
        else -> this.throwIfConnected(current, done)
    }

    /**
     * The fast contactless request keeps isTxStopped, so a later failure can decline without a
     * cancel.
     */
    private fun reduce(
        current: ReaderState,
        request: Action.TransactionAuthorizerFastContactLessRequest
    ) =
        when {
            current is DatecsReader.State.TransactionAuthRequired &&
                    current.transaction.id == request.id ->
                DatecsReader.State.TransactionAuthFastContactlessRequestSent(
                    current.info, current.stats, current.configuration,
                    current.transaction, current.transactionConfig, isTxStopped = current.isTxStopped
                )
            else -> current
        }

    /**
     * An abort after a failed fast contactless command ends detached from the reader, and mutate
     * then posts DisconnectTransport.
     */
    private fun reduce(
        current: ReaderState,
        abort: Action.TransactionAuthorizerFastContactlessAbort
    ) =
        when {
            current is TransactionAuthorizerState.FastContactlessCommandFailed &&
                    current.transaction.id == abort.id ->
                DatecsReader.State.TransactionFailedDetachedFromReader(
                    current.info, current.stats, current.configuration,
                    current.transaction,
                    current.transactionConfig, abort.failureReason
                )
            else -> current
        }

    /**
     * The approved message could not be shown for a fast contactless payment, so the payment
     * completes detached with the given payload.
     */
    private fun reduce(
        current: ReaderState,
        reader: Action.TransactionAuthorizerFcCompletedDetachedFromReader
    ) =
        when {
            current is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed &&
                    current.transaction.id == reader.id ->
                DatecsReader.State.TransactionCompletedDetachedFromReader(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, reader.approvedPayload
                )
            else -> current
        }

    /**
     * An approval is held while the batch is still open. mutate replays the queued events, and a
     * TRANSACTION_COMPLETED then releases it as TransactionAuthFastContactlessApproved. The
     * detached flag starts false.
     */
    private fun reduce(
        current: ReaderState,
        hold: Action.TransactionAuthorizerFastContactlessApproveOnHold
    ) =
        when (current) {
            is DatecsReader.State.TransactionAuthBatch ->
                DatecsReader.State.TransactionAuthFastContactlessApproveOnHold(
                    current.info,
                    current.stats, current.configuration, current.transaction,
                    current.transactionConfig, hold.approvedPayload, false
                )
            is DatecsReader.State.TransactionAuthBatchStandby ->
                DatecsReader.State.TransactionAuthFastContactlessApproveOnHold(
                    current.info,
                    current.stats, current.configuration, current.transaction,
                    current.transactionConfig, hold.approvedPayload, false
                )
            is DatecsReader.State.OnlinePinEntrance,
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> current
            else -> this.throwIfConnected(current, hold)
        }

    /**
     * Declined counterpart. A completion releases it as TransactionAuthFastContactlessDeclined,
     * from which Restart or Failed decides.
     */
    private fun reduce(
        current: ReaderState,
        hold: Action.TransactionAuthorizerFastContactlessDeclinedOnHold
    ) =
        when (current) {
            is DatecsReader.State.TransactionAuthBatch ->
                DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold(
                    current.info,
                    current.stats, current.configuration, current.transaction,
                    current.transactionConfig, hold.declinedPayload, false
                )
            is DatecsReader.State.TransactionAuthBatchStandby ->
                DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold(
                    current.info,
                    current.stats, current.configuration, current.transaction,
                    current.transactionConfig, hold.declinedPayload, false
                )
            is DatecsReader.State.OnlinePinEntrance,
            is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold -> current
            else -> this.throwIfConnected(current, hold)
        }

    /**
     * Restart after a fast contactless decline goes back to HasFinalAmount with the new
     * transaction, so descriptors are fetched again, unless the reader link was lost.
     */
    private fun reduce(
        current: ReaderState,
        restart: Action.TransactionAuthorizerFastContactlessRestart
    ) =
        when {
            current is DatecsReader.State.TransactionAuthFastContactlessDeclined ->
                when {
                    current.transaction.id == restart.transaction.id ->
                        when {
                            current.isDetachedFromReader ->
                                DatecsReader.State.TransactionFailedDetachedFromReader(
                                    current.info,
                                    current.stats, current.configuration,
                                    current.transaction, current.transactionConfig,
                                    restart.failureReason
                                )
                            else -> DatecsReader.State.HasFinalAmount(
                                current.info,
                                current.stats, current.configuration,
                                restart.transaction
                            )
                        }
                    else -> current
                }
            else -> current
        }
    /**
     * Validation succeeded: the detached flag is kept and the approved payload is stored.
     */
    private fun reduce(
        current: ReaderState,
        validated: Action.SetTransactionValidated
    ) =
        when {
            current is DatecsReader.State.TransactionValidating -> when {
                current.transaction.id == validated.id ->
                    DatecsReader.State.TransactionValidated(
                        current.info,
                        current.stats, current.configuration, current.transaction,
                        current.transactionConfig, validated.payload,
                        current.isDetachedFromReader
                    )
                else -> current
            }
            else -> current
        }

    /**
     * Same restart rule after a validation: back to HasFinalAmount, or a detached failure.
     */
    private fun reduce(
        current: ReaderState,
        restart: Action.TransactionValidationRestart
    ) =
        when {
            current is DatecsReader.State.TransactionValidating -> when {
                current.transaction.id == restart.transaction.id -> when {
                    current.isDetachedFromReader ->
                        DatecsReader.State.TransactionFailedDetachedFromReader(
                            current.info,
                            current.stats, current.configuration,
                            current.transaction,
                            current.transactionConfig, restart.failureReason
                        )
                    else -> DatecsReader.State.HasFinalAmount(
                        current.info,
                        current.stats, current.configuration, restart.transaction
                    )
                }
                else -> current
            }
            else -> current
        }
    /**
     * Signature is required after validation or a fast contactless approval; mutate shows the sign
     * screen.
     */
    private fun reduce(
        current: ReaderState,
        signature: Action.TransactionRequireSignature
    ) =
        when (current) {
            is DatecsReader.State.TransactionValidated ->
                DatecsReader.State.SignatureCollecting(
                    current.info,
                    current.stats, current.configuration, current.transaction,
                    current.transactionConfig, signature.merchantInfo, signature.payload,
                    signature.message, signature.readerPrompt
                )
            is DatecsReader.State.TransactionAuthFastContactlessApproved ->
                DatecsReader.State.SignatureCollecting(
                    current.info,
                    current.stats, current.configuration, current.transaction,
                    current.transactionConfig, signature.merchantInfo, signature.payload,
                    signature.message, signature.readerPrompt
                )
            else -> this.throwIfConnected(current, signature)
        }
    /**
     * Stores the signature for the same id, not yet detached; a later transport loss sets that
     * flag.
     */
    private fun reduce(
        current: ReaderState,
        collected: Action.TransactionSignatureCollected
    ) =
        when (current) {
            is DatecsReader.State.SignatureCollecting -> when {
                current.transaction.id == collected.id ->
                    DatecsReader.State.SignatureCollected(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.merchantInfo,
                        current.payload,
                        collected.signature,
                        false
                    )
                else -> current
            }
            else -> current
        }

    /**
     * Any signature collector state for the same id declines, with the transaction config kept.
     */
    private fun reduce(
        current: ReaderState,
        failed: Action.TransactionSignatureFailed
    ) =
        when (current) {
            is TransactionSignatureCollectorState -> when {
                current.transaction.id == failed.id ->
                    DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        failed.reason
                    )
                else -> current
            }
            else -> current
        }

    /**
     * A validation failure declines, or fails detached when the reader is gone.
     */
    private fun reduce(
        current: ReaderState,
        failed: Action.SetValidationFailed
    ) =
        when (current) {
            is DatecsReader.State.TransactionValidating -> when {
                current.transaction.id == failed.id -> when {
                    current.isDetachedFromReader ->
                        DatecsReader.State.TransactionFailedDetachedFromReader(
                            current.info,
                            current.stats, current.configuration,
                            current.transaction,
                            current.transactionConfig, failed.reason
                        )
                    else -> DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats, current.configuration,
                        current.transaction,
                        current.transactionConfig, failed.reason
                    )
                }
                else -> current
            }
            else -> current
        }

    /**
     * Reducers that turn the current reader state into the next one for each action.
     */

    private fun reduce(current: ReaderState, status: Action.GetCardStatus): ReaderState {
        // Card status is queried only after the approved message was shown for the same
        // transaction.
        return when (current) {
            is State.ApprovedMessageShown -> {
                if (current.transaction.id == status.transactionId) {
                    State.WaitingCardStatus(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                } else {
                    current
                }
            }
            else -> current
        }
    }

    /**
     * Chooses the remove-card screens. From a card status state, a positive tip first shows the
     * approved-with-tip screen; otherwise the remove-card message comes directly. After the tip
     * screen, the next request shows the remove-card message. Example: tip 150 goes from
     * CardPresentStatus to ShowingRemoveCardApprovedWithTip, ShownRemoveCardApprovedWithTip, then
     * ShowingRemoveCardMessage.
     */
    private fun reduce(current: ReaderState, action: Action.ShowRemoveCardMessage): ReaderState {
        return when {
            current is RemoveCardState.CardStatus && current.transaction.id == action.command.transactionId ->
                when ((current.transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L) {
                    in 1..Long.MAX_VALUE -> State.ShowingRemoveCardApprovedWithTip(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload,
                        action.command
                    )
                    else -> State.ShowingRemoveCardMessage(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload,
                        action.command
                    )
                }
            current is RemoveCardState.ShownRemoveCardApprovedWithTip && current.transaction.id == action.command.transactionId ->
                State.ShowingRemoveCardMessage(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload,
                    action.command
                )
            else -> current
        }
    }

    /**
     * Card removal is accepted from any state in the removal sequence for the same transaction,
     * including straight from ApprovedMessageShown, and leads to CardIsRemoved.
     */
    private fun reduce(current: ReaderState, card: Action.RemoveCard): ReaderState {
        return when (current) {
            is State.CardPresentStatus -> {
                if (current.transaction.id == card.transactionId) {
                    State.CardIsRemoved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                } else {
                    current
                }
            }
            is State.ApprovedMessageShown -> {
                if (current.transaction.id == card.transactionId) {
                    State.CardIsRemoved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                } else {
                    current
                }
            }
            is State.RemoveCardMessageShown -> {
                if (current.transaction.id == card.transactionId) {
                    State.CardIsRemoved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                } else {
                    current
                }
            }
            is State.ShownRemoveCardApprovedWithTip -> {
                if (current.transaction.id == card.transactionId) {
                    State.CardIsRemoved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                } else {
                    current
                }
            }
            else -> current
        }
    }


    /**
     * Approved message for the same transaction; the fast contactless flag is carried for the
     * timeout handling.
     */
    private fun reduce(current: ReaderState, action: Action.ShowApprovedMessage): ReaderState {
        return when (current) {
            is State.TransactionApproved -> {
                if (current.transaction.id == action.transactionId) {
                    State.DisplayApprovedMessage(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload,
                        action.message,
                        action.readerPrompt,
                        current.isFastContactlessTx
                    )
                } else {
                    current
                }
            }
            else -> current
        }
    }

    /**
     * Marks the approved message shown, from the screen state or from any Approved state for the
     * same id.
     */
    private fun reduce(current: ReaderState, action: Action.SetApprovedMessageShown): ReaderState {
        return when(current) {
            is State.ShowingApprovedMessage -> {
                if (current.transaction.id == action.transactionId) {
                    State.ApprovedMessageShown(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                } else {
                    current
                }
            }
            is TransactionReaderStates.Approved -> {
                if (current.transaction.id == action.transactionId) {
                    State.ApprovedMessageShown(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                } else {
                    current
                }
            }
            else -> current
        }
    }

    /**
     * Approval from validation, signature or fast contactless; only the last sets the fast
     * contactless flag, and all three keep the detached flag. Other connected states throw.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionApproved): ReaderState = when(current) {
        is State.TransactionValidated ->
            if (current.transaction.id == action.id)
                State.TransactionApproved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, action.payload, current.isDetachedFromReader)
            else current
        is State.SignatureCollected ->
            if (current.transaction.id == action.id)
                State.TransactionApproved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, action.payload, current.isDetachedFromReader)
            else current
        is State.TransactionAuthFastContactlessApproved ->
            if (current.transaction.id == action.id)
                State.TransactionApproved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, action.payload, current.isDetachedFromReader, true)
            else current
        else -> throwIfConnected(current, action)
    }

    /**
     * A declined transaction either shows the canceled screen or skips straight to shown,
     * depending on showFailureMessage.
     */
    private fun reduce(current: ReaderState, action: Action.ShowPaymentCanceledMessage): ReaderState =
        when(current) {
            is State.TransactionDeclined -> when {
                current.transaction.id == action.transactionId -> {
                    if (current.showFailureMessage) {
                        State.ShowingPaymentCanceledMessage(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.reason,
                            action.message,
                            action.readerPrompt
                        )
                    } else {
                        State.PaymentCanceledMessageShown(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.reason
                        )
                    }
                }
                else -> current
            }
            else -> current
        }

    /**
     * The thank-you message follows card removal for the same transaction.
     */
    private fun reduce(current: ReaderState, action: Action.ShowThankYouMessage): ReaderState {
        return when(current) {
            is State.CardIsRemoved -> {
                if (current.transaction.id == action.transactionId) {
                    State.ShowingThankYouMessage(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload,
                        action.message,
                        action.readerPrompt
                    )
                } else {
                    current
                }
            }
            else -> current
        }
    }

    /**
     * App cancel for the transaction with the same id. Depending on the stage, the reader is told
     * to stop, the cancel is stored until a pending reply arrives, or the transaction is declined
     * at once. States without a branch are kept. Non-transaction states and other ids are ignored.
     */
    private fun reduce(current: ReaderState, transaction: Action.CancelTransaction): ReaderState {
        return when (current) {
            !is TransactionReaderStates -> {
                current
            }
            else -> {
                if (current.transaction.id == transaction.transactionId) {
                    when (current) {
                        is State.TransactionStarted -> {
                            // Declined at once, with the failure message shown.
                            State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                transaction.reason,
                                true
                            )
                        }
                        is State.ShowingWaitingForInstallmentMessage -> {
                            // The prompt reply is still pending, so the reason is stored and
                            // onDisplayText declines when that reply arrives.
                            State.ShowingWaitingForInstallmentMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.options,
                                current.message,
                                transaction.reason,
                                current.readerPrompt
                            )
                        }
                        is State.WaitingForInstallment -> {
                            State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                transaction.reason
                            )
                        }
                        is State.FetchDescriptorsBatch -> {
                            // Descriptor replies are still expected, so the cancel waits in
                            // FetchDescriptorsCanceled.
                            State.FetchDescriptorsCanceled(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                transaction.reason
                            )
                        }
                        is State.HasDescriptors -> {
                            State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                transaction.reason,
                                true
                            )
                        }
                        is State.WaitingForGratuity -> {
                            // Tipping runs on the reader, so the cancel is only requested here;
                            // CancelGratuity then sends CANCEL_GRATUITY.
                            State.CancelGratuityRequested(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.requestType,
                                current.maxPercentage,
                                current.allowCents,
                                transaction.reason
                            )
                        }
                        is State.ShowingGratuityErrorMessage -> {
                            State.ShowingGratuityErrorMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.requestType,
                                current.maxPercentage,
                                current.allowCents,
                                current.error,
                                current.message,
                                transaction.reason,
                                current.readerPrompt
                            )
                        }
                        is State.ShowingTippingAmountError -> {
                            State.CancelGratuityRequested(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.requestType,
                                current.maxPercentage,
                                current.allowCents,
                                transaction.reason
                            )
                        }
                        is State.GratuityErrorMessageShown -> {
                            State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                transaction.reason,
                                true
                            )
                        }
                        is State.TransactionFetchingCardState -> {
                            // Card status or INIT_TX is outstanding; the reason is kept as
                            // scheduledFailure and acted on when INIT_TX succeeds.
                            State.TransactionFetchingCardState(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.descriptors,
                                current.context,
                                current.command,
                                transaction.reason
                            )
                        }
                        is State.TransactionInitializing -> {
                            State.TransactionInitializing(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.descriptors,
                                current.context,
                                current.command,
                                transaction.reason
                            )
                        }
                        is State.TransactionInitialized -> {
                            // The reader holds a started transaction, so TransactionCanceling
                            // sends CANCEL_TX without the failure message.
                            State.TransactionCanceling(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                transaction.reason,
                                false
                            )
                        }
                        is State.TransactionMessageFromReader -> {
                            State.TransactionCanceling(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                transaction.reason,
                                false
                            )
                        }
                        is State.PinEntrance -> {
                            // PIN entry is running on the reader; mutate sends CANCEL_TX, and the
                            // digits are kept.
                            State.PinEntranceCanceledByApp(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.digits,
                                current.descriptors,
                                current.context
                            )
                        }
                        is State.OnlinePinEntrance -> {
                            State.OnlinePinEntranceCanceledByApp(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.digits,
                                current.transactionConfig
                            )
                        }
                        is State.SignatureCollecting -> {
                            // Signature collection ends as SignatureCanceled.
                            State.SignatureCanceled(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.merchantInfo,
                                current.payload
                            )
                        }
                        is State.GratuityTypeNotSupported -> {
                            State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                transaction.reason,
                                true
                            )
                        }
                        else -> current
                    }
                } else {
                    current
                }
            }
        }
    }
    /**
     * SetReady after configuration or from WaitingForAmount. It shows the idle screen when
     * showIdle is true and otherwise goes straight to Ready, in both cases behind a brightness
     * step set by charging state. Requests while a screen switch is pending are ignored.
     */
    @Suppress("TooManyFunctions")

    private fun reduce(current: ReaderState, ready: Action.SetReady): ReaderState = when (current) {
        is State.Configured -> {
            // Called only on the Configured path, not when returning from WaitingForAmount.
            DatecsV3CrashHub.onReaderReady(peripheral.address)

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

            // Example: on battery with the feature on, showIdle true gives SwitchingBrightness(10,
            // SwitchingToReady).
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
     * Waiting-for-amount screen from Configured or Ready; this path has no brightness step.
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
     * After a completed transaction the stats are refreshed starting with the battery fetch, which
     * leads back to Configured.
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
     * Completion for the same id from the final shown states. TransactionApproved may complete
     * only when detached, and then becomes TransactionCompletedDetachedFromReader; a connected
     * approval throws. Other states ignore it.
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
     * Updating starts only from Configured, behind a brightness step.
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
     * The updater's command list arrives while UpdateStarted is still Preparing, and the status
     * becomes InProgress with empty results. Non-updating states ignore it.
     */
    private fun reduce(current: ReaderState, progress: Action.UpdateSetInProgress): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> when (current.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.Preparing -> {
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
     * An update failure applies to UpdateStarted; other update states keep going.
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
     * Restart re-creates UpdateStarted from UpdateFailed, or from a Preparing UpdateStarted,
     * keeping the stats and so the update status.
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
     * UpdateStarted becomes UpdateBatch, the idle point between update commands.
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
     * UpdateBatch plus a command gives UpdateBatching, which sends it.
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

    /**
     * The reboot command is sent from UpdateBatch; the transport disconnect that follows gives
     * UpdateApplying.
     */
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
     * After the reboot, reconnect starts from UpdateApplying, and mutate connects with
     * isUpdatingReader true.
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
     * The reboot took too long, so the reader is disconnected.
     */
    private fun reduce(current: ReaderState, timeout: Action.UpdateRebootTimeout): ReaderState = when (current) {
        is UpdateReaderStates.Rebooting -> State.Disconnecting

        else -> current
    }

    /**
     * Continues after a reader message with the updated transaction, back to
     * TransactionInitialized.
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
     * Every input to the reducer. Most actions set a fixed toString, so the state log shows a name
     * without byte arrays or payloads. Actions tied to a transaction add its id or the
     * transaction.
     */
    sealed class Action {
        object Connect : Action() {
            override fun toString() = "Connect"
        }

        object Connected : Action() {
            override fun toString() = "Connected"
        }

        /**
         * cnData from AwaitingForPower becomes the Sleeping payload for the wake-up.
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

        /**
         * A raw reader command, forwarded by reduce(Request) when its state gate allows.
         */
        class Request(val command: ReaderCommand) : Action() {
            override fun toString() = "Request"
        }

        /**
         * request is the command this reply answers, or null for unsolicited events and replays.
         * Batch states match on its sequence.
         */
        class Response(val request: CroneCommand?, val response: CroneCommand) : Action() {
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

		class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
			override fun toString() = "UpdateDescriptorsDone"
		}

		class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
			override fun toString() = "UpdateDescriptorsFailed" }

		/**
		 * Without a toString override, logs show the default object text. SetWaitingForAmount
		 * below is the same.
		 */
		class SetReady(val showIdle: Boolean, val message: String, val readerPrompt: ReaderPrompt) : Action()

		class SetWaitingForAmount(val message: String, val readerPrompt: ReaderPrompt) : Action()

		class StartTransaction(val transaction: TransactionInfo) : Action() {
			override fun toString() = "StartTransaction[$transaction]"
		}

		class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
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
		 * command is built into a CroneCommand in reduce, using the next sequence number.
		 */
		class RequestGratuity(
			val transaction: TransactionInfo,
			val requestType: GratuityRequestType,
			val maxPercentage: Int,
			val allowCents: Boolean,
			val command: ParametrisedCommand.Builder,
		) : Action() {
			override fun toString() = "RequestGratuity[$transaction]"
		}

		class ShowGratuityErrorMessage(val id: UUID, val message: String, val error: GratuityValueError, val readerPrompt: ReaderPrompt?) : Action() {
			override fun toString() = "ShowGratuityErrorMessage[$id]"
		}

		class ShowTippingAmountError(val id: UUID, val message: String, val error: GratuityValueError, val readerPrompt: ReaderPrompt?) : Action() {
			override fun toString() = "ShowTippingAmountError[$id]"
		}

		class CloseTippingAmountError(val id: UUID) : Action() {
			override fun toString() = "CloseTippingAmountError[$id]"
		}

		class CancelGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
			override fun toString() = "CancelGratuity[$id]"
		}

		class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
			override fun toString() = "FailGratuity[$id]"
		}

		class SetGratuityValue(val transaction: TransactionInfo) : Action() {
			override fun toString() = "SetGratuityValue[$transaction]"
		}

		class SetFinalAmount(val transaction: TransactionInfo): Action() {
			override fun toString() = "SetFinalAmount[$transaction]"
		}

		class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
			override fun toString() = "SelectInstallment[$id]"
		}

		class WaitForInstallment(val id: UUID, val options: List<InstallmentOption>, val message: String, val readerPrompt: ReaderPrompt) : Action() {
			override fun toString() = "WaitForInstallment[$id]"
		}

		class FailInstallment(val id: UUID, val reason: TransactionFailureReason) : Action() {
			override fun toString() = "FailInstallment[$id]"
		}

		/**
		 * command becomes the INIT_TX CroneCommand, and context is kept on the transaction states.
		 */
		class InitTransaction(val command: ParametrisedCommand.Builder, val context: String) : Action() {
			override fun toString() = "InitTransaction"
		}

		class InitTransactionFailed(val reason: TransactionFailureReason) : Action() {
			override fun toString() = "InitTransactionFailed"
		}

		class RequestAuth(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {
			override fun toString() = "RequestAuth[$id]"
		}

		class RequestValidation(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {
			override fun toString() = "RequestValidation[$id]"
		}

		class UpdateTransaction(val transaction: TransactionInfo) : Action() {
			override fun toString() = "UpdateTransaction"
		}

		/**
		 * Payloads are set only for fast contactless, and approvedPayload decides how a timeout is
		 * handled.
		 */
		class TransactionAuthorizerBatch(val id: UUID, val commands: List<ParametrisedCommand>, val transactionConfig: TransactionConfig, val approvedPayload: TransactionApprovedPayload? = null, val declinedPayload: TransactionDeclinedPayload? = null) : Action() {
			override fun toString() = "TransactionAuthorizerBatch[$id]"
		}

		class TransactionAuthorizerBatchDone(val id: UUID) : Action() {
			override fun toString() = "TransactionAuthorizerBatchDone[$id]"
		}

		class TransactionAuthorizerRunCommand(val id: UUID, val command: ParametrisedCommand.Builder) : Action() {
			override fun toString() = "TransactionAuthorizerRunCommand[$id]"
		}

		/**
		 * sendAbort changes the cancel path for a sent fast contactless request; it defaults to
		 * false.
		 */
		class TransactionAuthorizerFailed(val id: UUID, val reason: TransactionFailureReason, val sendAbort: Boolean = false) : Action() {
			override fun toString() = "TransactionAuthorizerFailed[$id]"
		}

		class TransactionAuthorizerFastContactLessRequest(val id: UUID) : Action() {
			override fun toString() = "TransactionAuthorizerFastContactLessRequest[$id]"
		}

		class TransactionAuthorizerFastContactlessApproveOnHold(val id: UUID, val approvedPayload: TransactionApprovedPayload) : Action() {
			override fun toString() = "TransactionAuthorizerFastContactlessApproveOnHold[$id]"
		}

		class TransactionAuthorizerFastContactlessDeclinedOnHold(val id: UUID, val declinedPayload: TransactionDeclinedPayload) : Action() {
			override fun toString() = "TransactionAuthorizerFastContactlessDeclinedOnHold[$id]"
		}

        public class TransactionAuthorizerFastContactlessRestart internal constructor(
            public val transaction: TransactionInfo,
            public val failureReason: TransactionFailureReason,
        ) : Action() {

            override fun toString() = "TransactionAuthorizerFastContactlessRestart[$transaction]"
        }

        public class TransactionAuthorizerFastContactlessAbort internal constructor(
            public val id: UUID,
            public val failureReason: TransactionFailureReason,
        ) : Action() {

            override fun toString() = "TransactionAuthorizerFastContactlessAbort[$id]"
        }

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

        public class TransactionRequireSignature internal constructor(
            public val id: UUID,
            public val message: String,
            public val merchantInfo: MerchantInfo,
            public val payload: TransactionApprovedPayload,
            public val readerPrompt: ReaderPrompt,
        ) : Action() {

            override fun toString() = "TransactionRequireSignature[$id]"
        }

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

        public class UpdateSetInProgress(val commands: List<ParametrisedCommand>, val context: DatecsSoftwareUpdater.UpdateContext) : Action() {

            override fun toString() = "UpdateSetInProgress"
        }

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
}
