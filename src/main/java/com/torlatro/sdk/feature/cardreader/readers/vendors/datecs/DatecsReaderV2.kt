/*
 * Runs a Datecs V2 card reader as one state machine. Commands from the SDK's managers and events
 * from the Bluetooth transport or the navigator become Action objects, and action() folds each one
 * into _state through reduce, which picks a typed reducer for each Action. mutate reacts to each
 * transition from old to next by sending Crone commands, setting transport encryption, adding or
 * removing observers, or posting follow-up actions on the EventsLoop. One sequence counter stamps
 * outgoing commands, so batch states can match replies and buffer other reader events for later
 * replay. The lifecycle runs from connecting and pairing through configuration to Ready, then
 * through transactions, firmware updates and sleep.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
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
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ApprovedMessageShown
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.CardIsRemoved
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.CardPresentStatus
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.DisplayApprovedMessage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.HasFinalAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.OnlinePinEntrance
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.RemoveCardMessageShown
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ShowingApprovedMessage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ShowingRemoveCardMessage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.SignatureCollected
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.SignatureCollecting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionApproved
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthBatchDone
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthBatchStandby
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthCanceled
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessApproveOnHold
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessApproved
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessDeclined
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthFastContactlessRequestSent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionAuthRequired
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionCanceling
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionCompletedDetachedFromReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionDeclined
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionFailedDetachedFromReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionValidated
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionValidating
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.WaitingCardStatus
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CANCEL_GRATUITY
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CANCEL_TX
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CAPTURE_GRATUITY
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
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_DISPLAY_TEXT
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_FINALIZE_BONDING
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_GET_CARD_STATUS
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_INIT_TX
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_NONCE_VALUE
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_ONLINE_AUTH_REQUIRED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_ONLINE_PIN_COMPLETED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_PIN_DIGIT_ENTERED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_PIN_ENTRY_CANCELED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_PIN_ENTRY_STARTED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_RESET
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_START_PAIRING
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
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toGratuityAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.DatecsReaderTransportNavigator
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow

/**
 * Logger tagged DatecsReaderV2, created lazily on first access.
 */
internal val Log.Companion.DatecsReaderV2 by lazy { Log.get("DatecsReaderV2") }

/**
 * Acts as both DatecsReader and MultiTransportReader. The Bluetooth transport is always used for
 * connecting and waking up, and it is the action handed to the navigator as a route.
 * transportNavigator only routes traffic while the USB beta flag is on. initialState is the state
 * _state starts in, so the reader can be created at any point of its lifecycle.
 */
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
     * Child logger keyed by the peripheral address, so log lines from several readers can be told
     * apart.
     */
    private val logger = Log.DatecsReaderV2.get(peripheral.address)
    /**
     * One counter stamps every outgoing Crone command, and each nextValue() call stamps one
     * command. Reducers for batch states compare response.sequence with the sequence of the
     * request carried by Action.Response. A reply with a stale or foreign number is therefore
     * buffered as an event or dropped, never taken as the answer.
     */
    private val sequence = SequenceNumberImpl()
    /**
     * Current reader state; every write goes through action(). The factory is given this reader
     * instance.
     */
    private val _state = MutableState.create<ReaderState>(initialState, DatecsReaderV2StateFactory(this))

    /**
     * Read-only view for callers; only this class writes to _state.
     */
    override val state: com.torlatro.sdk.commons.state.State<ReaderState> = _state

    /**
     * Latest user config. userConfigObserver writes it once the AttachedToTransport entry
     * registers that observer, and it is null before that. Both beta flag checks read it.
     */
    private var userConfig: UserConfig? = null

    /**
     * Turns each Bluetooth transport state into an Action and reduces it at once. mutate adds this
     * observer on loop when the reader enters AttachedToTransport and removes it on Disconnected,
     * so transport events outside that window are not seen.
     */
    private val transportObserver = object : StateObserver<ReaderV2Transport.State> {
        override fun onNext(state: ReaderV2Transport.State) {
            // Each transport state has its own Action. A power wait becomes AwaitingRx with the cn
            // value, a received frame becomes Response with the sent command attached, and a
            // timeout or failed send becomes the matching failure action.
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

    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(state: UserConfig?) {
            // Only caches the value. The USB flag below keeps whatever it read the first time it
            // was accessed.
            userConfig = state
        }
    }

    /**
     * Computed once, on first access, and kept for the reader's lifetime. It reads userConfig at
     * that moment, so if userConfig is still null then, the value stays false; later config
     * changes do not switch the route.
     */
    private val isUsbTransportFeatureEnabled: Boolean by lazy {
        userConfig?.userInfo?.betaFeatures?.contains("payments-sdk-android-cardreader-usb-transport-v2") ?: false
    }

    /**
     * Single entry point for state changes. reduce maps the current state and the action to the
     * next state inside _state.update, and the transition is logged. Whatever update returns is
     * passed back, and command() returns it as its Boolean result. If a reducer throws
     * UnexpectedResponseForState or UnexpectedActionForState, this call throws too.
     */
    private fun action(action: Action) =
        _state.update { current: ReaderState ->
            val next = reduce(current, action)
            logger.d("State: $current -> $next Action: $action")
            next
        }

    /**
     * With the USB flag, the navigator is given the Bluetooth connect as a lambda, plus callbacks
     * that post Connected, DisconnectTransport, a Response with no request, or Disconnect onto
     * loop. Without the flag, only the Bluetooth Connect command runs, and its outcome comes back
     * through transportObserver. isUpdatingReader is true only when mutate reconnects into
     * UpdateReconnecting.
     */
    private fun connectToTransport(isUpdatingReader: Boolean) {
        val connectToBluetoothTransport = { bluetoothTransport.command(ReaderV2Transport.Command.Connect(name, peripheral)) }

        if (isUsbTransportFeatureEnabled) {
            // Responses that arrive through this path carry a null request. Sequence-matching
            // reducers therefore treat them as unsolicited events, never as the reply to a pending
            // command.
            transportNavigator.connect(
                connectToBluetoothTransport,
                { post(Action.Connected) },
                { post(Action.DisconnectTransport) },
                { command -> post(Action.Response(null, command)) },
                { post(Action.Disconnect) },
                isUpdatingReader,
            )
        } else {
            connectToBluetoothTransport()
        }
    }

    /**
     * Mirrors connectToTransport. With the USB flag, the navigator closes the link and posts
     * DisconnectTransport when done. Without it, Bluetooth Disconnect is issued, and the
     * transport's Disconnected state reaches reduce as DisconnectTransport through
     * transportObserver.
     */
    private fun disconnectFromTransport() {
        val disconnectFromBluetoothTransport = { bluetoothTransport.command(ReaderV2Transport.Command.Disconnect) }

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
     * Builds the Crone frame with a fresh sequence number and sends it. Request actions use this,
     * and the send never changes the state.
     */
    private fun doSend(command: ReaderCommand) = sendCommandToTransport(command.toCroneCommand(sequence.nextValue()))

    /**
     * Any state not listed counts as connected. throwIfConnected relies on this: an unexpected
     * action throws only while the reader is live, and is ignored while disconnected, connecting,
     * sleeping or waiting to wake.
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
     * Unlike the USB flag, this check reads the latest userConfig on every call, so the reset
     * behaviour follows config changes.
     */
    private fun isResettingAfterDisplayTextFailureEnabled(): Boolean =
        userConfig?.userInfo?.betaFeatures?.contains("payments-sdk-android-cardreader-reset") ?: false

    /**
     * Handles the gratuity capture message. In WaitingForGratuity the status picks the
     * GratuityStatus and the amount: status 0 parses the amount, while GRATUITY_ERROR_TIMEOUT
     * gives amount 0 with Timeout. In CancelingGratuity, any capture message ends the cancel by
     * declining with the stored reason and no transaction config. Other states keep their state.
     */
    private fun onCaptureGratuity(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.WaitingForGratuity -> {
                // The amount is parsed only on success; every error status reports 0.
                val amount = if (response.status == 0) response.toGratuityAmount() else 0L
                // Any status other than 0 and the two known error codes maps to GeneralError.
                val status = when (response.status) {
                    0 -> GratuityManager.GratuityStatus.Ok
                    GRATUITY_ERROR_TIMEOUT -> GratuityManager.GratuityStatus.Timeout
                    GRATUITY_ERROR_CANCELED -> GratuityManager.GratuityStatus.Canceled
                    else -> GratuityManager.GratuityStatus.GeneralError
                }

                // Carries the request settings over from WaitingForGratuity, so a later error
                // message or a new RequestGratuity can reuse them.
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
     * Records a card insert, swipe or contactless read in stats. Only the idle states and the
     * early transaction states before PIN entry take it; each branch rebuilds the same state class
     * with only stats changed, and other states drop the event. Rebuilding TransactionInitializing
     * does not resend its command, because mutate skips the send when old is already
     * TransactionInitializing.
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
     * Sets card presence to NotPresented in each listed state; the response payload is not read.
     * Other states, including WaitingCardStatus and TransactionInitialized, keep their stats
     * unchanged.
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

    /**
     * Card status reply. It must have status 0 and exactly one payload byte; otherwise the reader
     * disconnects, whatever the state. Example: payload [1] gives CardInserted, while [0] or any
     * other single byte gives NotPresented.
     */
    private fun onCardStatus(current: ReaderState, response: CroneCommand): ReaderState = when {
        response.status == 0 && response.size == 1 -> {
            // Only the byte value 1 means a card is inserted.
            val state = if (response[0] == 1.toByte()) CardPresenceState.CardInserted else CardPresenceState.NotPresented

            // Each waiting state moves on. WaitingCardStatus goes to CardPresentStatus in the
            // removal flow, and FetchingCardPresenceStats goes to Configured at the end of setup.
            // TransactionFetchingCardState goes to TransactionInitializing, whose entry in mutate
            // sends the stored init command. A late reply during Disconnecting is ignored, and any
            // other state throws.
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
                    val newStats = current.stats.copy(state)
                    // Configured is the state that SetReady, SetWaitingForAmount and SetUpdating
                    // start from.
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
     * Charging events update stats only while the reader is Ready or WaitingForAmount. In every
     * other state the change is not recorded.
     */
    private fun onChargeStateChanged(current: ReaderState, isCharging: Boolean): ReaderState =
        when (current) {
            is DatecsReader.State.Ready -> DatecsReader.State.Ready(
                current.info,
                current.stats.copy(isCharging = isCharging),
                current.configuration
            )
            is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
                current.info,
                current.stats.copy(isCharging = isCharging),
                current.configuration
            )
            else -> current
        }

    /**
     * Last reply of the pairing sequence, after the check value was displayed. Status 0 confirms,
     * the timeout and rejection codes map to their own states, and any other status fails pairing.
     * Outside DisplayingCheckValue the reply has no effect.
     */
    private fun onCompletePairing(current: ReaderState, command: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.DisplayingCheckValue -> when (command.status) {
                0 -> DatecsReader.State.CheckValueConfirmed
                STATUS_CHECK_VALUE_TIMOUT -> DatecsReader.State.CheckValueTimeout
                STATUS_CHECK_VALUE_REJECTED -> DatecsReader.State.CheckValueRejected
                else -> DatecsReader.State.PairingFailed
            }
            else -> current
        }

    /**
     * Reducers throw this when a reply arrives in a state that cannot take it. As an
     * AssertionError it is an Error, so handlers that catch only Exception do not stop it.
     */
    class UnexpectedResponseForState(state: ReaderState, command: CroneCommand) :
        AssertionError("Command $command is not expected in state $state")

    /**
     * Descriptor fetch reply. A response with no request, or with a sequence different from the
     * request's, leaves the state as it is. A matching reply is appended to results while
     * fetching, or ends a canceled fetch by declining with the cancel reason. The sequence check
     * comes first, so an unmatched message never completes a cancel.
     */
    private fun onFetchDescriptorsResponse(current: ReaderState, command: CroneCommand?, response: CroneCommand): ReaderState = when {
        command == null || command.sequence != response.sequence ->
            current
        /**
         * Results grow by one raw reply per matched command; two answered commands give a
         * two-element list.
         */
        current is DatecsReader.State.FetchDescriptorsBatch ->
            DatecsReader.State.FetchDescriptorsBatch(current.info, current.stats, current.configuration, current.transaction, current.commands, current.results + response.rawData())
        current is DatecsReader.State.FetchDescriptorsCanceled ->
            DatecsReader.State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, current.reason)
        else -> current
    }

    /**
     * Display text reply. A non-zero status during ConfigurationStarting becomes Resetting when
     * the reset beta flag is on, and the Resetting entry sends a reset and posts
     * DisconnectTransport. Any other failure disconnects. On success, each state that was showing
     * a message moves to its follow-up state; states without a branch keep their state.
     */
    private fun onDisplayText(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) {
            return if (current is DatecsReader.State.ConfigurationStarting && isResettingAfterDisplayTextFailureEnabled()) {
                DatecsReader.State.Resetting(command.status)
            } else {
                DatecsReader.State.Disconnecting
            }
        }
        // Each successful branch pairs a "showing" or "switching" state with the state reached
        // once the text is on screen.
        return when (current) {
            is DatecsReader.State.ConfigurationStarting ->
                DatecsReader.State.ConfigurationStarted(
                    info = current.info,
                    configurationContext = current.configurationContext,
                )

            is DatecsReader.State.ConfigurationFailing ->
                DatecsReader.State.ConfigurationFailed(
                    info = current.info,
                    error = current.error,
                )

            is DatecsReader.State.SwitchingToReady ->
                DatecsReader.State.Ready(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                )

            is DatecsReader.State.SwitchingToWaitingForAmount ->
                DatecsReader.State.WaitingForAmount(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                )

            is DatecsReader.State.ShowingPaymentCanceledMessage ->
                DatecsReader.State.PaymentCanceledMessageShown(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.reason,
                )

            is DatecsReader.State.DisplayApprovedMessage ->
                DatecsReader.State.ShowingApprovedMessage(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload,
                )

            is DatecsReader.State.ShowingThankYouMessage ->
                DatecsReader.State.ThankYouMessageShown(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload,
                )

            is DatecsReader.State.SwitchingToUpdating ->
                DatecsReader.State.UpdateStarted(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                )

            is DatecsReader.State.ShowingGratuityErrorMessage -> {
                // failure is set only when CancelTransaction arrived while the error text was on
                // screen. The display reply then declines with that reason instead of returning to
                // the gratuity error state.
                current.failure?.let {
                    DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        it,
                    )
                } ?: run {
                    DatecsReader.State.GratuityErrorMessageShown(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        requestType = current.requestType,
                        error = current.error,
                    )
                }
            }

            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                // Same pattern as the gratuity error: a cancel recorded while the text was on
                // screen turns the display reply into a decline.
                val failure = current.failure
                if (failure == null) {
                    DatecsReader.State.WaitingForInstallment(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        options = current.options,
                    )
                } else {
                    DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        failure,
                    )
                }
            }

            is DatecsReader.State.ShowingRemoveCardMessage ->
                DatecsReader.State.RemoveCardMessageShown(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload,
                )

            else -> current
        }
    }

    /**
     * Same sequence rule as the configuration batch. Only a reply that matches the pending
     * request's sequence is appended; anything else leaves the batch unchanged.
     */
    private fun onFetchUpdateDescriptorsResponse(current: DatecsReader.State.FetchUpdateDescriptorsBatch, command: CroneCommand?, response: CroneCommand): ReaderState = when {
        command == null || command.sequence != response.sequence ->
            current
        else ->
            DatecsReader.State.FetchUpdateDescriptorsBatch(current.info, current.configuration, current.commands, current.results + response.rawData(), current.context)
    }

    /**
     * A matched reply is appended to results in arrival order, and the batch waits for the
     * configurator's BatchResult. Replies that are unmatched or have no request are dropped.
     */
    private fun onConfigurationResponse(current: DatecsReader.State.ConfigurationBatch, command: CroneCommand?, response: CroneCommand): ReaderState {
        return when {
            command == null || command.sequence != response.sequence ->
                current
            else ->
                DatecsReader.State.ConfigurationBatch(current.info, current.configurationContext, current.commands, current.results + response.rawData(), current.context)
        }
    }

    /**
     * Device info reply. A non-zero status, or a payload missing serial, capabilities or software,
     * makes the reader Invalid, whatever the state. From Unknown it builds the reader info and
     * starts configuration. From FetchingBatteryStats it stores the battery level and moves on to
     * the card status query.
     */
    private fun onDeviceInfo(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) {
            return DatecsReader.State.Invalid
        }
        val info = command.toDeviceInfo()
        if (info.serial == null || info.capabilities == null || info.software == null) {
            return DatecsReader.State.Invalid
        }

        // Other states ignore a well-formed device info reply.
        return when (current) {
            is DatecsReader.State.Unknown -> {
                // The third flag is always true and no barcode scanner is reported, whatever the
                // device reports.
                val capabilities = with(info.capabilities) {
                    ReaderCapabilities(hasMagstripe, hasContactless, true, isIntegratedReader, hasBarcodeScanner = false)
                }
                // The model is fixed to DatecsV2, and name and color come from the constructor;
                // every other field comes from the device reply.
                DatecsReader.State.NotConfigured(
                    info = CardReaderInfo(
                        model = ReaderModel.DatecsV2,
                        name = name,
                        color = color,
                        serial = info.serial,
                        capabilities = capabilities,
                        software = info.software,
                        dukptKsnSize = info.dukptKsnSize,
                    ),
                )
            }

            is DatecsReader.State.FetchingBatteryStats ->
                DatecsReader.State.FetchingCardPresenceStats(
                    info = current.info,
                    configuration = current.configuration,
                    stats = current.stats.copy(batteryState = info.batteryState),
                )

            else -> current
        }
    }

    /**
     * PIN digit event. It must have status 0 and exactly one byte, or the reader disconnects. The
     * byte replaces the stored digits value in whichever of the four PIN states is current,
     * keeping the other fields. Any other state throws.
     */
    private fun onPinDigitEntered(current: ReaderState, command: CroneCommand): ReaderState = when {
        command.status != 0 || command.size != 1 -> DatecsReader.State.Disconnecting
        else -> {
            // Byte.toInt() is signed, so a byte above 127 becomes a negative Int.
            val digit = command.get(0).toInt()
            when (current) {
                is DatecsReader.State.PinEntrance ->
                    DatecsReader.State.PinEntrance(current.info, current.stats, current.configuration, current.transaction, digit, current.descriptors, current.context)

                is DatecsReader.State.PinEntranceCanceledByApp ->
                    DatecsReader.State.PinEntranceCanceledByApp(current.info, current.stats, current.configuration, current.transaction, digit, current.descriptors, current.context)

                is DatecsReader.State.OnlinePinEntrance ->
                    DatecsReader.State.OnlinePinEntrance(current.info, current.stats, current.configuration, current.transaction, digit, current.transactionConfig)

                is DatecsReader.State.OnlinePinEntranceCanceledByApp ->
                    DatecsReader.State.OnlinePinEntranceCanceledByApp(current.info, current.stats, current.configuration, current.transaction, digit, current.transactionConfig)

                else ->
                    throw UnexpectedResponseForState(current, command)
            }
        }
    }

    /**
     * Init transaction reply, which only TransactionInitializing may receive. The checks run in
     * this order: a wrong state throws, a non-zero status fails initialization, a cancel recorded
     * during init turns into TransactionCanceling, and only then does the transaction count as
     * initialized.
     */
    private fun onInitTransaction(current: ReaderState, command: CroneCommand): ReaderState =
        when {
            current !is DatecsReader.State.TransactionInitializing ->
                throw UnexpectedResponseForState(current, command)

            command.status != 0 ->
                DatecsReader.State.TransactionInitializationFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                )

            // scheduledFailure is set when CancelTransaction arrived while the card status or init
            // command was in flight. The cancel hides the failure message, and its entry in mutate
            // sends COMMAND_CANCEL_TX.
            current.scheduledFailure != null ->
                DatecsReader.State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.scheduledFailure,
                    showFailureMessage = false,
                )

            // TransactionInitializing -> TransactionInitialized
            else ->
                DatecsReader.State.TransactionInitialized(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    descriptors = current.descriptors,
                    context = current.context,
                )
        }

    /**
     * Online auth required event; a non-zero status disconnects. From any of the four card-reading
     * states it becomes TransactionConfirmedByReader. The transaction is updated with the CVM read
     * from the reply, the payment method also comes from the reply, and the raw reply becomes the
     * only response entry. A canceling state stays TransactionCanceling, and any other state
     * throws.
     */
    private fun onOnlineAuthRequired(current: ReaderState, response: CroneCommand): ReaderState {
        if (response.status != 0) {
            return DatecsReader.State.Disconnecting
        }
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

            else ->
                throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * Device CVM event; a non-zero status is ignored. From TransactionInitialized, or from a
     * reader message other than the CVM one, it shows the OnDeviceCVMRequired message. Other
     * states keep their state.
     */
    private fun onDeviceCvmRequired(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) {
            return current
        }
        return when (current) {
            is DatecsReader.State.TransactionInitialized ->
                DatecsReader.State.TransactionMessageFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    message = TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                    descriptors = current.descriptors,
                    context = current.context,
                )

            // Keeps the current state when the message is already shown
            is DatecsReader.State.TransactionMessageFromReader ->
                when (current.message) {
                    TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired ->
                        current

                    else ->
                        DatecsReader.State.TransactionMessageFromReader(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            message = TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                            descriptors = current.descriptors,
                            context = current.context,
                        )
                }

            else ->
                current
        }
    }

    /**
     * Pairing runs Unauthorized, PairingStarted, ConfirmShared, NonceShared, DisplayingCheckValue,
     * CheckValueConfirmed and PairingFinished. Each step's reply advances one step on status 0 and
     * fails pairing otherwise. This step takes its reply only in NonceShared.
     */
    private fun onDisplayCheckValue(current: ReaderState, command: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.NonceShared ->
                if (command.status != 0) DatecsReader.State.PairingFailed
                else DatecsReader.State.DisplayingCheckValue

            else ->
                current
        }

    /**
     * Nonce step, taken only in ConfirmShared; the whole payload is kept in NonceShared. In other
     * states the reply changes nothing.
     */
    private fun onNonceShared(current: ReaderState, command: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.ConfirmShared ->
                if (command.status != 0) {
                    DatecsReader.State.PairingFailed
                } else {
                    // Copies the command payload into a byte array
                    val bytes = ByteArray(command.size)
                    command.asSequence().forEachIndexed { index, byte -> bytes[index] = byte }
                    DatecsReader.State.NonceShared(bytes)
                }

            else ->
                current
        }

    /**
     * Confirmation step, taken only in PairingStarted; the whole payload is kept in ConfirmShared
     * for the next step.
     */
    private fun onConfirmShared(current: ReaderState, command: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.PairingStarted ->
                if (command.status != 0) {
                    DatecsReader.State.PairingFailed
                } else {
                    // Copies the command payload into a byte array
                    val bytes = ByteArray(command.size)
                    command.asSequence().forEachIndexed { index, byte -> bytes[index] = byte }
                    DatecsReader.State.ConfirmShared(bytes)
                }

            else ->
                current
        }

    /**
     * Bonding step, taken only after the check value was confirmed. Success reaches
     * PairingFinished, where SetEncryption applies the new key at once.
     */
    private fun onFinalizeBonding(current: ReaderState, command: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.CheckValueConfirmed ->
                if (command.status != 0) DatecsReader.State.PairingFailed
                else DatecsReader.State.PairingFinished

            else ->
                current
        }

    /**
     * If the reader cancelled the online PIN, auth is still required but marked isTxStopped. A
     * completion arriving while validating is ignored; any other state throws.
     */
    private fun onOnlinePinCompleted(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.OnlinePinEntrance ->
                DatecsReader.State.TransactionAuthRequired(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    response = listOf(response.rawData()),
                )

            is DatecsReader.State.OnlinePinEntranceCanceledByReader ->
                DatecsReader.State.TransactionAuthRequired(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    response = listOf(response.rawData()),
                    isTxStopped = true,
                )

            is DatecsReader.State.TransactionValidating,
            is DatecsReader.State.TransactionValidated ->
                current

            else ->
                throw UnexpectedResponseForState(current, response)
        }

    /**
     * While a batch runs with no pending command, each message from the reader, whatever its
     * sequence, is buffered in events and the state becomes Standby; results are untouched. mutate
     * replays these events when the batch ends or a fast contactless result is put on hold.
     */
    private fun onOnlineAuthResponse(current: DatecsReader.State.TransactionAuthBatch, command: CroneCommand?, response: CroneCommand): ReaderState =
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
            declinedPayload = current.declinedPayload,)

    /**
     * PIN entry cancel event; a non-zero status disconnects. A cancel from the reader moves each
     * PIN state to its "canceled by reader" form, keeping the digits. States already canceled by
     * the app, and every other state, stay as they are.
     */
    private fun onPinEntranceCanceled(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) {
            return DatecsReader.State.Disconnecting
        }
        return when (current) {
            is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntranceCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.digits,
                current.descriptors,
                current.context
            )

            is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.OnlinePinEntranceCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.digits,
                current.transactionConfig
            )

            is DatecsReader.State.OnlinePinEntranceCanceledByApp,
            is DatecsReader.State.PinEntranceCanceledByApp -> current

            else -> current
        }
    }

    /**
     * PIN entry start event; a non-zero status disconnects. From the card-reading states it starts
     * offline PIN entry with digits 0, and after an online auth batch it starts online PIN entry.
     * A repeat during PinEntrance resets digits to 0. Any other state throws.
     */
    private fun onPinEntranceStarted(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) {
            return DatecsReader.State.Disconnecting
        }
        return when (current) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.PinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                0,
                current.descriptors,
                current.context
            )

            is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.PinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                0,
                current.descriptors,
                current.context
            )

            is DatecsReader.State.TransactionAuthBatchDone -> DatecsReader.State.OnlinePinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                0,
                current.transactionConfig
            )

            is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                0,
                current.descriptors,
                current.context
            )

            else -> throw UnexpectedResponseForState(current, command)
        }
    }

    /**
     * One reply code answers two requests: the pairing start sent in Unauthorized and the key
     * check sent on entering VerifyKey. In other states the reply has no effect.
     */
    private fun onStartPairing(current: ReaderState, command: CroneCommand): ReaderState {
        return when (current) {
            is DatecsReader.State.Unauthorized -> {
                if (command.status != 0) {
                    return DatecsReader.State.PairingFailed
                }
                // Byte 1 holds the length of the payload that starts at byte 2
                val size = command.get(1)
                // Example: payload [a, 3, x, y, z, ...] gives PairingStarted(a, [x, y, z]). If
                // fewer bytes follow than byte 1 states, take stops early and the remaining slots
                // stay 0.
                val payload = ByteArray(size.toInt())
                command.asSequence().drop(2).take(size.toInt()).forEachIndexed { index, value ->
                    payload[index] = value
                }
                // Byte 0 of the payload is passed on unchanged as the first argument of
                // PairingStarted.
                DatecsReader.State.PairingStarted(command.get(0), payload)
            }

            is DatecsReader.State.VerifyKey -> {
                if (command.status != 0) {
                    // The reader rejected the key check value, so the stored key does not match.
                    // On success the state becomes Unknown, whose entry in mutate puts the
                    // verified encryption on the transport.
                    return DatecsReader.State.InvalidKey
                }
                DatecsReader.State.Unknown
            }

            else -> current
        }
    }

    /**
     * Cancel transaction reply. After a PIN cancel from the app, the reply restores the PIN state
     * with its digits, and the transaction ends later through the completion event. In
     * TransactionCanceling the status decides: an idle device declines at once, and any other
     * status waits in TransactionCanceled for the completion event. TransactionCanceledByReader is
     * kept, and any other state throws.
     */
    private fun onTransactionCanceled(current: ReaderState, command: CroneCommand): ReaderState {
        return when (current) {
            is DatecsReader.State.PinEntranceCanceledByApp -> DatecsReader.State.PinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.digits,
                current.descriptors,
                current.context
            )

            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> DatecsReader.State.OnlinePinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.digits,
                current.transactionConfig
            )

            is DatecsReader.State.TransactionCanceledByReader -> current

            is DatecsReader.State.TransactionCanceling -> if (command.status == STATUS_CANCEL_TX_DEVICE_IDLE) {
                // An idle device has no transaction to finish, so no completion event follows. The
                // decline keeps the reason and the showFailureMessage choice.
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.reason,
                    current.showFailureMessage
                )
            } else {
                // The reader had work in progress, so the decline waits for the completion event.
                // That event may already be stored in completeEvent, and mutate then replays it.
                DatecsReader.State.TransactionCanceled(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.reason,
                    current.showFailureMessage,
                    current.transactionConfig
                )
            }

            else -> throw UnexpectedResponseForState(current, command)
        }
    }

    /**
     * Transaction completed event; its effect depends on how far the flow got. Before online auth,
     * the transaction is marked canceled and becomes TransactionCanceledByReader, with the payment
     * method read from the reply (Chip is passed to toPaymentMethod in the first two states).
     * After online PIN or an auth batch it moves to TransactionValidating. While canceling, the
     * event is stored as completeEvent, and fast contactless results on hold are released. States
     * past validation keep their state, and unlisted states throw.
     */
    private fun onTransactionCompleted(current: ReaderState, response: CroneCommand): ReaderState {
        return when (current) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                current.context
            )

            is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                current.context
            )

            is DatecsReader.State.PinEntrance -> DatecsReader.State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

            is DatecsReader.State.PinEntranceCanceledByReader -> DatecsReader.State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

            is DatecsReader.State.PinEntranceCanceledByApp -> DatecsReader.State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

            is DatecsReader.State.Disconnecting -> current

            is DatecsReader.State.TransactionConfirmedByReader -> DatecsReader.State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

            is DatecsReader.State.ConfigurationStarting,
            is DatecsReader.State.Unknown -> DatecsReader.State.Disconnecting

            is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

            is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                listOf(response.rawData()),
                false
            )

            is DatecsReader.State.OnlinePinEntranceCanceledByReader -> DatecsReader.State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.transactionConfig,
                listOf(response.rawData()),
                false
            )

            is DatecsReader.State.TransactionAuthBatchDone -> DatecsReader.State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                listOf(response.rawData()),
                false
            )

            is DatecsReader.State.TransactionCanceling -> DatecsReader.State.TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.reason,
                current.showFailureMessage,
                response,
                current.transactionConfig
            )

            is DatecsReader.State.TransactionCanceled -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.reason,
                current.showFailureMessage
            )

            is DatecsReader.State.TransactionValidating,
            is DatecsReader.State.TransactionValidated,
            is DatecsReader.State.TransactionAuthFastContactlessRequestSent,
            is DatecsReader.State.TransactionAuthFastContactlessApproved,
            is DatecsReader.State.TransactionApproved,
            is DatecsReader.State.DisplayApprovedMessage,
            is DatecsReader.State.SignatureCollecting -> current

            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold ->
                DatecsReader.State.TransactionAuthFastContactlessApproved(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.approvedPayload,
                    current.isDetachedFromReader
                )

            is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold ->
                DatecsReader.State.TransactionAuthFastContactlessDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.declinedPayload,
                    current.isDetachedFromReader
                )

            is DatecsReader.State.TransactionAuthRequired -> {
                // A completion with status 0 is not accepted while auth is still required, and it
                // throws.
                if (response.status == 0) {
                    throw UnexpectedResponseForState(current, response)
                }
                // The raw event is kept so that a later authorizer Batch can start validation with
                // it.
                DatecsReader.State.TransactionAuthCanceled(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction.markCanceled(),
                    current.transactionConfig,
                    response
                )
            }

            is DatecsReader.State.AttachedToTransport -> current

            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * Try-other-card event; a non-zero status is ignored. Only TransactionInitialized shows the
     * use-another-card message, and every other state is kept, including one that already shows a
     * message.
     */
    private fun onTryOtherCard(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) {
            return current
        }
        return if (current is DatecsReader.State.TransactionInitialized) {
            DatecsReader.State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.UseAnotherCard,
                current.descriptors,
                current.context
            )
        } else {
            current
        }
    }

    /**
     * Try-other-interface event; it asks for the card to be inserted. Unlike try-other-card, it
     * also replaces a message already on screen.
     */
    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) {
            return current
        }
        return when (current) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.InsertCard,
                current.descriptors,
                current.context
            )

            is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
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
    }

    /**
     * Firmware update reply. Only a reply that matches the pending command's sequence counts;
     * anything else leaves the state unchanged.
     */
    private fun onUpdateBatchResponse(
        current: DatecsReader.State.UpdateBatching,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState {
        if (command != null && command.sequence == response.sequence) {
            val updateStatus: ReaderUpdateStatus? = current.stats.updateStatus
            // stats.updateStatus must already be InProgress here, as set by UpdateSetInProgress;
            // any other status is an AssertionError.
            if (updateStatus !is DatecsSoftwareUpdater.Status.InProgress) {
                throw AssertionError("Not expected update status [$updateStatus] for current state [$current]")
            }
            val progress = DatecsSoftwareUpdater.Status.InProgress(
                updateStatus.results + response.rawData(),
                updateStatus.commands,
                updateStatus.context
            )
            val stats: CardReaderStats = current.stats.copy(updateStatus = progress)
            val transaction = current.transaction
            // A transaction may have started while the command was in flight, in which case
            // StartTransaction stored it in UpdateBatching. That transaction takes over once the
            // reply lands; otherwise the update returns to UpdateBatch for its next command.
            return if (transaction != null) {
                DatecsReader.State.TransactionStarted(current.info, stats, current.configuration, transaction)
            } else {
                DatecsReader.State.UpdateBatch(current.info, stats, current.configuration)
            }
        }
        return current
    }

    /**
     * Queues the action on loop instead of reducing it now. mutate uses this for follow-up actions
     * so they run after the current transition, and transport callbacks use it so their actions
     * also run on loop.
     */
    private fun post(action: Action) {
        loop.post { this.action(action) }
    }

    /**
     * Connect is taken only from Initial or Disconnected, and the AttachedToTransport entry then
     * registers the observers. A repeated Connect while attached or connected is ignored. A later
     * DisconnectTransport in AttachedToTransport moves to Connecting, whose entry opens the link.
     */
    private fun reduce(current: ReaderState, connect: Action.Connect): ReaderState {
        return when (current) {
            is ReaderState.Initial, is ReaderState.Disconnected -> DatecsReader.State.AttachedToTransport
            else -> current
        }
    }

    /**
     * hasResponse is passed through to whichever transport sends. Only the gratuity request in
     * WaitingForGratuity is sent with false.
     */
    private fun sendCommandToTransport(
        command: CroneCommand,
        hasResponse: Boolean = true,
    ) {
        val btAction: () -> Unit = {
            bluetoothTransport.command(ReaderV2Transport.Command.Send(command, hasResponse))
        }
        // Without the USB transport feature, commands go straight over Bluetooth
        if (!isUsbTransportFeatureEnabled) {
            btAction()
            return
        }
        // Navigator replies are posted with the original command as request, so sequence matching
        // works as it does for Bluetooth replies. Send failures and timeouts post the same actions
        // that transportObserver would.
        transportNavigator.sendCommand(
            command,
            hasResponse,
            btAction,
            { response: CroneCommand -> post(Action.Response(command, response)) },
            { post(Action.CommandNotSent) },
            { post(Action.CommandTimeout) },
        )
    }

    private fun setTransportEncryption(encryption: ChannelEncryption) {
        val btAction: () -> Unit = {
            bluetoothTransport.command(ReaderV2Transport.Command.Encrypt(encryption))
        }
        // Without the USB transport feature, encryption is set on the Bluetooth transport only
        if (!isUsbTransportFeatureEnabled) {
            btAction()
            return
        }
        // The navigator is given the Bluetooth call to run as one of its routes.
        transportNavigator.setEncryption(encryption, btAction)
    }

    /**
     * The extension compiles to the same JVM signature as throwIfConnected(current, action), so it
     * needs a different JVM name to compile.
     */
    @JvmName("throwIfConnectedState")
    private fun ReaderState.throwIfConnected(action: Action) = throwIfConnected(this, action)

    /**
     * Fallback for most reducers. An action the current state cannot handle throws while the
     * reader is connected; while it is disconnected or asleep, the action is ignored and the state
     * kept.
     */
    private fun throwIfConnected(current: ReaderState, action: Action): ReaderState {
        if (current.isConnected())
            throw UnexpectedActionForState(current, action)

        return current
    }
    @Suppress("TooManyFunctions")

    /**
     * Maps each incoming reader command onto the matching Action and runs it through action().
     * Commands without a matching Action are passed on as a Request, and the inverted result is returned.
     */
    override fun command(command: ReaderCommand): Boolean {

        logger.d("Scheduling command ${command.javaClass.simpleName}")

        // Most commands map one-to-one to an Action that carries their fields. The fast
        // contactless declined-on-hold command supplies its id through command.transaction. The
        // three accessibility mode commands throw AssertionError for this reader.
        val action = when (command) {

            is DatecsReaderCommand.CheckSleep -> Action.CheckSleep
            is ManagerReaderCommand.Connect -> Action.Connect
            is ManagerReaderCommand.Disconnect -> Action.Disconnect
            is ReaderCommand.WakeUp -> Action.WakeUp

            is DatecsReaderCommand.SendWakeupChain -> Action.SendWakeupChain(command.data)
            is DatecsReaderCommand.SetupEncryption -> Action.SetEncryption(command.encryption)
            is DatecsReaderCommand.SetKeyIsNotValid -> Action.SetKeyIsInvalid

            is ReaderConfigurator.Command.Start -> Action.ConfigurationStart(command.message, command.context)
            is ReaderConfigurator.Command.Batch -> Action.ConfigurationBatch(command.commands, command.context)
            is ReaderConfigurator.Command.BatchResult -> Action.ConfigurationBatchResult(command.results, command.context)
            is ReaderConfigurator.Command.FinishCommunication -> Action.FinishConfigurationCommand(command.namedCommands, command.softwareUpdate, command.pinByPassSupport)
            is ReaderConfigurator.Command.SetDone -> Action.ConfigurationDone(command.configuration)
            is ReaderConfigurator.Command.SetFailed -> Action.ConfigurationFailed(command.error, command.message)
            is ReaderConfigurator.Command.SetNotConfigured -> Action.SetNotConfiguredState

            is DatecsUpdateDescriptorsFetcher.Command.Batch -> Action.UpdateDescriptorsBatch(command.context, command.commands)
            is DatecsUpdateDescriptorsFetcher.Command.Done -> Action.UpdateDescriptorsDone(command.status)
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> Action.UpdateDescriptorsFailed(command.error, command.message)

            is TransactionReaderCommands.Start -> Action.StartTransaction(command.transaction)
            is TransactionReaderCommands.Approved -> Action.TransactionApproved(
                command.id,
                command.payload
            )

            is DatecsDescriptorsFetcherCommands.SetBatch -> Action.DescriptorFetcherBatch(command.commands)
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> Action.SetHasDescriptors(command.descriptors)
            is DatecsDescriptorsFetcherCommands.Failed -> Action.DescriptorFetcherFailed(command.reason)

            is GratuityManager.Command.RequestGratuity -> Action.RequestGratuity(
                command.transaction,
                command.requestType,
                command.maxPercentage,
                command.allowCents,
                command.command
            )
            is GratuityManager.Command.SetGratuityValue -> Action.SetGratuityValue(command.transaction)
            is GratuityManager.Command.ShowErrorMessage -> Action.ShowGratuityErrorMessage(
                command.transactionId,
                command.message,
                command.error
            )
            is GratuityManager.Command.CancelGratuity -> Action.CancelGratuity(
                command.transactionId,
                command.reason
            )
            is GratuityManager.Command.Failed -> Action.FailGratuity(
                command.transactionId,
                command.reason
            )

            is InstallmentManager.Command.WaitForInstallment -> Action.WaitForInstallment(
                command.id,
                command.options,
                command.message
            )
            is InstallmentManager.Command.SelectInstallment -> Action.SelectInstallment(
                command.id,
                command.option
            )
            is InstallmentManager.Command.SetFinalAmount -> Action.SetFinalAmount(command.transaction)
            is InstallmentManager.Command.Failed -> Action.FailInstallment(
                command.transactionId,
                command.reason
            )

            is DatecsTransactionsInitializer.Command.RunCommand -> Action.InitTransaction(command.command, command.context)
            is DatecsTransactionsInitializer.Command.RequestAuth -> Action.RequestAuth(
                command.transactionId,
                command.config,
                command.response
            )
            is DatecsTransactionsInitializer.Command.RequestValidation -> Action.RequestValidation(
                command.transactionId,
                command.config,
                command.response
            )
            is DatecsTransactionsInitializer.Command.Failed -> Action.InitTransactionFailed(command.reason)

            is TransactionAuthorizerReaderCommand.Failed -> Action.TransactionAuthorizerFailed(
                command.id,
                command.reason,
                command.sendAbort
            )
            is TransactionAuthorizerReaderCommand.Batch -> Action.TransactionAuthorizerBatch(
                command.id,
                command.commands,
                command.transactionConfig,
                command.approvedPayload,
                command.declinedPayload
            )
            is TransactionAuthorizerReaderCommand.RunCommand -> Action.TransactionAuthorizerRunCommand(
                command.id,
                command.command
            )
            is TransactionAuthorizerReaderCommand.BatchDone -> Action.TransactionAuthorizerBatchDone(
                command.id
            )
            is TransactionAuthorizerReaderCommand.FastContactlessRequest -> Action.TransactionAuthorizerFastContactLessRequest(
                command.id
            )
            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold -> Action.TransactionAuthorizerFastContactlessApproveOnHold(
                command.id,
                command.approvedPayload
            )
            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold -> Action.TransactionAuthorizerFastContactlessDeclinedOnHold(
                command.transaction.id,
                command.declinedPayload
            )
            is TransactionAuthorizerReaderCommand.FastContactlessAbort -> Action.TransactionAuthorizerFastContactlessAbort(
                command.id,
                command.failureReason
            )
            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader ->
                Action.TransactionAuthorizerFcCompletedDetachedFromReader(command.id, command.approvedPayload)

            is TransactionAuthorizerReaderCommand.FastContactlessRestart -> Action.TransactionAuthorizerFastContactlessRestart(
                command.transaction,
                command.failureReason
            )
            is TransactionAuthorizerReaderCommand.FastContactlessFailed -> Action.TransactionAuthorizerFastContactlessFailed(
                command.id,
                command.reason
            )

            is RemoveCardCommand.GetCardStatus -> Action.GetCardStatus(command.transactionId)
            is RemoveCardCommand.ShowRemoveCardMessage -> Action.ShowRemoveCardMessage(command)

            is TransactionValidatorStateReaderCommand.Failed -> Action.SetValidationFailed(
                command.id,
                command.reason
            )
            is TransactionValidatorStateReaderCommand.SetValidated -> Action.SetTransactionValidated(
                command.id,
                command.payload
            )
            is TransactionValidatorStateReaderCommand.Restart -> Action.TransactionValidationRestart(
                command.transaction,
                command.failureReason
            )

            is RemoveCardCommand.SetCardIsRemoved -> Action.RemoveCard(command.transactionId)
            is TransactionReaderCommands.RequireSignature -> Action.TransactionRequireSignature(
                command.id,
                command.message,
                command.merchantInfo,
                command.payload
            )
            is TransactionReaderCommands.SignatureCollected -> Action.TransactionSignatureCollected(
                command.id,
                command.signature
            )
            is TransactionSignatureCollectorReaderCommand.Failed -> Action.TransactionSignatureFailed(
                command.transactionId,
                command.reason
            )

            is TransactionApprovedMessageCommand.ShowApprovedMessage -> Action.ShowApprovedMessage(
                command.transactionId,
                command.message
            )
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> Action.SetApprovedMessageShown(
                command.transactionId
            )
            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> Action.ShowPaymentCanceledMessage(
                command.transactionId,
                command.message
            )
            is ThankYouMessageCommand.ShowThankYouMessage -> Action.ShowThankYouMessage(
                command.transactionId,
                command.message
            )

            is TransactionReaderCommands.Complete -> Action.CompleteTransaction(command.id)
            is TransactionReaderCommands.Cancel -> Action.CancelTransaction(command.id, command.reason)

            is ManagerReaderCommand.SetReadyState -> Action.SetReady(command.message)
            is ManagerReaderCommand.SetWaitingAmount -> Action.SetWaitingForAmount(command.message)
            is ManagerReaderCommand.StopTransaction -> Action.StopTransaction
            is ManagerReaderCommand.SetUpdating -> Action.SetUpdating(command.message)

            is DatecsSoftwareUpdater.Command.SetFailed -> Action.UpdateSetFailed(command.error)
            is DatecsSoftwareUpdater.Command.SetBatch -> Action.UpdateSetBatch
            is DatecsSoftwareUpdater.Command.SetInProgress -> Action.UpdateSetInProgress(
                command.commands,
                command.context
            )
            is DatecsSoftwareUpdater.Command.RunCommand -> Action.UpdateRunCommand(command.command)
            is DatecsSoftwareUpdater.Command.SetRebooting -> Action.UpdateSetRebooting(command.command)
            is DatecsSoftwareUpdater.Command.Restart -> Action.UpdateRestart
            is DatecsSoftwareUpdater.Command.Reconnect -> Action.UpdateReconnect
            is DatecsSoftwareUpdater.Command.RebootTimeout -> Action.UpdateRebootTimeout

            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> Action.UpdateTransaction(
                command.transaction
            )

            is TransactionReaderCommands.RequestAccessibilityMode,
            is TransactionReaderCommands.ConfigureAccessibilityMode,
            is TransactionReaderCommands.CancelAccessibilityModeConfiguration -> throw AssertionError("Not supported by external readers")

            else -> return !action(Action.Request(command))
        }

        // For mapped commands, the update result is returned as it is; only the Request fallback
        // above inverts it.
        return action(action)
    }


    /**
     * Both transport-type properties read transportNavigator directly, whether or not the USB beta
     * flag is on.
     */
    override val activeTransportType: StateFlow<TransportType?>
        get() = transportNavigator.transportType
    override val previousActiveTransportType: TransportType? get() = transportNavigator.previousActiveTransportType

    // Reacts to a state transition by sending the matching command to the transport or posting actions
    internal fun mutate(old: ReaderState, next: ReaderState) {
        // Most sends below are guarded by an "old is the same class" check, so rebuilding a state
        // with new fields does not send again. Example: a card event in TransactionInitializing
        // rebuilds TransactionInitializing with new stats, and without the guard the init command
        // would go out twice.
        when (next) {
            // Entering AttachedToTransport from a ReaderState.Connecting state is rejected. From
            // any other state, the config and transport observers are added on loop.
            DatecsReader.State.AttachedToTransport -> when (old) {
                is ReaderState.Connecting -> throw AssertionError("The state transition is not allowed")

                else -> {
                    userConfigState.addObserver(userConfigObserver, loop)
                    bluetoothTransport.state.addObserver(transportObserver, loop)
                }
            }
            
            is DatecsReader.State.Connecting, is DatecsReader.State.UpdateReconnecting -> when (old) {
                is DatecsReader.State.DeepSleep, is DatecsReader.State.AttachedToTransport, is DatecsReader.State.UpdateApplying -> {
                    // Connecting is allowed only after deep sleep, from AttachedToTransport, or
                    // after an update was applied. The flag is true only for the reconnect that
                    // follows an update.
                    connectToTransport(next is DatecsReader.State.UpdateReconnecting)
                }
                else -> {
                    // Any other path into Connecting or UpdateReconnecting throws.
                    throw AssertionError("The state transition is not allowed")
                }
            }

            is DatecsReader.State.Unknown -> when (old) {
                is DatecsReader.State.VerifyKey -> {
                    // Only a key that passed verification (VerifyKey, then Unknown) is applied
                    // here. When Unknown is reached in any other way, nothing happens at this
                    // point.
                    setTransportEncryption(old.encryption)
                }

                else -> {
                    // Ignore
                }
            }
            
            is DatecsReader.State.VerifyKey -> {
                // Sends the key check value for the reader to compare. Its reply is handled by the
                // VerifyKey branch of onStartPairing.
                sendCommandToTransport(
                    DatecsReaderCommand.VerifyKey(next.encryption.kcv).toCroneCommand(sequence.nextValue())
                )
            }
            
            is DatecsReader.State.ConfigurationStarting -> {
                // The display reply moves ConfigurationStarting to ConfigurationStarted, or to
                // Resetting or Disconnecting if the reader rejects the text.
                sendCommandToTransport(
                    CommandBuilder(
                        sequence.nextValue(),
                        COMMAND_DISPLAY_TEXT
                    ).data(
                        buildDisplayTextPayload(
                            input = next.message,
                            alignment = TEXT_ALIGNMENT_CENTER
                        )
                    ).build()
                )
            }
            
            is DatecsReader.State.Resetting -> {
                // Sends the reset and posts DisconnectTransport without waiting for a reply.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), COMMAND_RESET).build()
                )
                post(Action.DisconnectTransport)
            }

            is DatecsReader.State.ConfigurationFailing -> {
                // Shows the failure text. The display reply then reaches ConfigurationFailed, from
                // which SetNotConfigured lets configuration start again.
                sendCommandToTransport(
                    CommandBuilder(
                        sequence.nextValue(),
                        COMMAND_DISPLAY_TEXT
                    ).data(
                        buildDisplayTextPayload(
                            input = next.message,
                            alignment = TEXT_ALIGNMENT_CENTER
                        )
                    ).build()
                )
            }
            
            is DatecsReader.State.AwaitingAwake -> {
                // The wake-up chain goes straight to Bluetooth, never through the navigator. The
                // transport's Connected state then moves the reader to Unauthorized.
                bluetoothTransport.command(ReaderV2Transport.Command.WakeUp(next.wakeUpChain))
            }

            is DatecsReader.State.FetchingBatteryStats -> {
                // Its reply, handled in onDeviceInfo, stores the battery state and moves to
                // FetchingCardPresenceStats.
                sendCommandToTransport(ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue()))
            }

            is DatecsReader.State.FetchingCardPresenceStats -> {
                // Its reply, handled in onCardStatus, finishes setup in Configured.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), COMMAND_GET_CARD_STATUS).build()
                )
            }

            is DatecsReader.State.SwitchingToReady -> {
                // Sent only on the first entry. A repeated SetReady while switching keeps the same
                // state, so the text is not shown twice.
                if (old !is DatecsReader.State.SwitchingToReady) {
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            COMMAND_DISPLAY_TEXT
                        ).data(
                            buildDisplayTextPayload(
                                input = next.message,
                                alignment = TEXT_ALIGNMENT_CENTER
                            )
                        ).build()
                    )
                }
            }

            is DatecsReader.State.SwitchingToWaitingForAmount -> {
                // Same guard as SwitchingToReady.
                if (old !is DatecsReader.State.SwitchingToWaitingForAmount) {
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            COMMAND_DISPLAY_TEXT
                        ).data(
                            buildDisplayTextPayload(
                                input = next.message,
                                alignment = TEXT_ALIGNMENT_CENTER
                            )
                        ).build()
                    )
                }
            }

            is DatecsReader.State.TransactionFetchingCardState -> {
                // The reply moves to TransactionInitializing, whose entry sends the init command
                // built in reduce(InitTransaction).
                if (old !is DatecsReader.State.TransactionFetchingCardState) {
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            COMMAND_GET_CARD_STATUS
                        ).build()
                    )
                }
            }

            is DatecsReader.State.WaitingForGratuity -> {
                // The gratuity request goes out once, with no reply expected. The result arrives
                // later as a capture gratuity message, handled by onCaptureGratuity. A null
                // command throws.
                if (old is DatecsReader.State.WaitingForGratuity) {
                    // no action
                } else {
                    sendCommandToTransport(
                        next.command
                            ?: throw AssertionError("In app tipping not implemented for reader"),
                        false
                    )
                }
            }

            is DatecsReader.State.CancelingGratuity -> {
                // The reader's capture message then ends the cancel by declining the transaction.
                if (old is DatecsReader.State.CancelingGratuity) {
                    // no action
                } else {
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            COMMAND_CANCEL_GRATUITY
                        ).build()
                    )
                }
            }

            is DatecsReader.State.ShowingGratuityErrorMessage -> {
                // The display reply leads to GratuityErrorMessageShown, or to a decline if a
                // cancel arrived while the text was shown.
                if (old is DatecsReader.State.ShowingGratuityErrorMessage) {
                    // no action
                } else {
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            COMMAND_DISPLAY_TEXT
                        ).data(
                            buildDisplayTextPayload(
                                input = next.message,
                                alignment = TEXT_ALIGNMENT_CENTER
                            )
                        ).build()
                    )
                }
            }

            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                // The display reply leads to WaitingForInstallment, or to a decline if a cancel
                // arrived while the text was shown.
                if (old is DatecsReader.State.ShowingWaitingForInstallmentMessage) {
                    // no action
                } else {
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            COMMAND_DISPLAY_TEXT
                        ).data(
                            buildDisplayTextPayload(
                                input = next.message,
                                alignment = TEXT_ALIGNMENT_CENTER
                            )
                        ).build()
                    )
                }
            }
            
            is DatecsReader.State.TransactionInitializing -> {
                // Sends the command stored when the card status arrived. Later rebuilds, from card
                // events or a scheduled cancel, do not resend it.
                if (old is DatecsReader.State.TransactionInitializing) {
                    // no action
                } else {
                    sendCommandToTransport(next.command)
                }
            }

            is DatecsReader.State.TransactionAuthBatchWaiting -> {
                if (old is DatecsReader.State.TransactionAuthBatchWaiting) {
                    // no action
                } else {
                    // Each RunCommand moves Batch or Standby into Waiting, and the frame gets its
                    // sequence number here. The reply that matches that number returns the state
                    // to Batch. Events that arrive meanwhile rebuild Waiting without resending.
                    sendCommandToTransport(next.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is DatecsReader.State.PinEntranceCanceledByApp,
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                // Re-entry from either app-canceled PIN state is suppressed. Any other previous
                // state sends the cancel command.
                if (old is DatecsReader.State.PinEntranceCanceledByApp || old is DatecsReader.State.OnlinePinEntranceCanceledByApp) {
                    // no action
                } else {
                    // The cancel reply, handled in onTransactionCanceled, puts back the matching
                    // PIN state with its digits.
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            COMMAND_CANCEL_TX
                        ).build()
                    )
                }
            }
            
            is DatecsReader.State.SignatureCollecting -> {
                // Unlike most entries, this one has no guard against re-entry.
                sendCommandToTransport(
                    CommandBuilder(
                        sequence.nextValue(),
                        COMMAND_DISPLAY_TEXT
                    ).data(
                        buildDisplayTextPayload(
                            input = next.message,
                            alignment = TEXT_ALIGNMENT_CENTER
                        )
                    ).build()
                )
            }

            is DatecsReader.State.WaitingCardStatus -> {
                // Its reply, handled in onCardStatus, moves to CardPresentStatus with the current
                // card presence.
                if (old is DatecsReader.State.WaitingCardStatus) {
                    // no action
                } else {
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            COMMAND_GET_CARD_STATUS
                        ).build()
                    )
                }
            }

            is DatecsReader.State.ShowingRemoveCardMessage -> {
                // Sends the command carried by the remove card request; a display text reply moves
                // the state to RemoveCardMessageShown.
                if (old is DatecsReader.State.ShowingRemoveCardMessage) {
                    // no action
                } else {
                    sendCommandToTransport(
                        next.command.toCroneCommand(sequence.nextValue())
                    )
                }
            }
            
            is DatecsReader.State.DisplayApprovedMessage -> {
                // If this send times out or fails during a fast contactless transaction, reduce
                // moves to TransactionAuthFcDisplayApprovedMessageFailed instead of disconnecting.
                sendCommandToTransport(
                    CommandBuilder(
                        sequence.nextValue(),
                        COMMAND_DISPLAY_TEXT
                    ).data(
                        buildDisplayTextPayload(
                            input = next.message,
                            alignment = TEXT_ALIGNMENT_CENTER
                        )
                    ).build()
                )
            }

            is DatecsReader.State.ShowingThankYouMessage -> {
                // Its reply reaches ThankYouMessageShown, from which CompleteTransaction ends the
                // transaction.
                sendCommandToTransport(

                    CommandBuilder(
                        sequence.nextValue(),
                        COMMAND_DISPLAY_TEXT
                    ).data(
                        buildDisplayTextPayload(
                            input = next.message,
                            alignment = TEXT_ALIGNMENT_CENTER
                        )
                    ).build()
                )
            }

            is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                // Its reply reaches PaymentCanceledMessageShown, which CompleteTransaction also
                // ends.
                sendCommandToTransport(
                    CommandBuilder(
                        sequence.nextValue(),
                        COMMAND_DISPLAY_TEXT
                    ).data(
                        buildDisplayTextPayload(
                            input = next.message,
                            alignment = TEXT_ALIGNMENT_CENTER
                        )
                    ).build()
                )
            }

            is DatecsReader.State.TransactionAuthBatchDone,
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold,
            is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold -> {
                // Replays each message buffered during the batch, in arrival order, as a Response
                // with no request, so the new state handles them through the normal handlers.
                // Example: a completion buffered in Standby and replayed in
                // TransactionAuthBatchDone moves to TransactionValidating. In ApproveOnHold it
                // releases TransactionAuthFastContactlessApproved.
                if (old is DatecsReader.State.TransactionAuthBatch) {
                    old.events.map {
                        Action.Response(null, it)
                    }.forEach {
                        post(it)
                    }
                } else if (old is DatecsReader.State.TransactionAuthBatchStandby) {
                    // Standby keeps its own event list, which is replayed the same way.
                    old.events.map {
                        Action.Response(null, it)
                    }.forEach {
                        post(it)
                    }
                }
            }

            is DatecsReader.State.TransactionCanceling -> {
                if (old is DatecsReader.State.TransactionCanceling) {
                    // no action
                } else {
                    // The cancel command goes out once. Later rebuilds, such as storing a
                    // completion event, do not send it again.
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), COMMAND_CANCEL_TX).build())
                }
            }

            is DatecsReader.State.TransactionCanceled -> {
                if (old is DatecsReader.State.TransactionCanceling) {
                    // A completion that arrived before the cancel reply was stored as
                    // completeEvent. Posting it again lets onTransactionCompleted move
                    // TransactionCanceled to TransactionDeclined; otherwise that earlier
                    // completion would not be seen in this state.
                    old.completeEvent?.also {
                        post(Action.Response(null, it))
                    }
                } else {
                    // unexpected state
                }
            }

            is DatecsReader.State.SwitchingToUpdating -> {
                // Its reply reaches UpdateStarted.
                if (old is DatecsReader.State.SwitchingToUpdating) {
                    // no action
                } else {
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            COMMAND_DISPLAY_TEXT
                        ).data(
                            buildDisplayTextPayload(
                                input = next.message,
                                alignment = TEXT_ALIGNMENT_CENTER
                            )
                        ).build()
                    )
                }
            }

            is DatecsReader.State.UpdateBatching -> {
                // Its reply, handled in onUpdateBatchResponse, returns to UpdateBatch for the next
                // command.
                if (old is DatecsReader.State.UpdateBatching) {
                    // no action
                } else {
                    sendCommandToTransport(next.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is DatecsReader.State.UpdateRebooting -> {
                // After the reboot the link drops. reduce(DisconnectTransport) turns an
                // UpdateReaderStates.Rebooting state into UpdateApplying, and UpdateReconnect then
                // reconnects.
                if (old is DatecsReader.State.UpdateRebooting) {
                    // no action
                } else {
                    sendCommandToTransport(next.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is DatecsReader.State.TransactionCompletedDetachedFromReader -> {
                // The transaction finished without the reader. The posted DisconnectTransport then
                // reduces this state to Disconnected.
                if (old is DatecsReader.State.TransactionCompletedDetachedFromReader) {
                    // no action
                } else {
                    // disconnect from reader
                    post(Action.DisconnectTransport)
                }
            }

            is DatecsReader.State.TransactionFailedDetachedFromReader -> {
                // Same as the completed case, for a failure that ended detached from the reader.
                if (old is DatecsReader.State.TransactionFailedDetachedFromReader) {
                    // no action
                } else {
                    // disconnect from reader
                    post(Action.DisconnectTransport)
                }
            }

            is ReaderState.Disconnecting -> {
                // Whichever route is active is closed, and the DisconnectTransport that follows
                // reaches Disconnected.
                disconnectFromTransport()
            }

            is ReaderState.Disconnected -> {
                // Mirrors the AttachedToTransport entry, so no transport or config updates reach
                // this reader after it disconnects.
                bluetoothTransport.state.removeObserver(transportObserver)
                userConfigState.removeObserver(userConfigObserver)
            }

            else -> {
            }
        }
    }

    /**
     * Maps each action onto the next reader state.
     */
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
     * While standing by, every response is only recorded as an event.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchStandby,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = DatecsReader.State.TransactionAuthBatchStandby(
        current.info,
        current.stats,
        current.configuration,
        current.transaction,
        current.transactionConfig,
        current.commands,
        current.results,
        current.events + response,
        approvedPayload = current.approvedPayload,
        declinedPayload = current.declinedPayload,
    )

    /**
     * Only DeepSleep reacts: it moves to Connecting, whose entry reconnects. Any other state
     * ignores CheckSleep.
     */
    private fun reduce(current: ReaderState, sleep: Action.CheckSleep): ReaderState =
        if (current is DatecsReader.State.DeepSleep) DatecsReader.State.Connecting else current

    /**
     * A response with the sequence of the pending command completes it; any other
     * response is only recorded as an event.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchWaiting,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = if (command != null && command.sequence == response.sequence) {
        // The reply counts as the result of the pending command. Returning to Batch lets the
        // authorizer issue the next RunCommand or BatchDone.
        DatecsReader.State.TransactionAuthBatch(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results + response.rawData(),
            events = current.events,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload,
        )
    } else {
        // This message is not the reply. It is buffered with the other events, and the same
        // command stays pending.
        DatecsReader.State.TransactionAuthBatchWaiting(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events + response,
            current.command,
            current.approvedPayload,
            current.declinedPayload,
        )
    }

    /**
     * Already disconnected or on the way: no change. Any other state, including the sleep states,
     * goes to Disconnecting, whose entry closes the transport.
     */
    private fun reduce(current: ReaderState, disconnect: Action.Disconnect): ReaderState = when {
        current is ReaderState.Initial
                || current is ReaderState.Disconnecting
                || current is ReaderState.Disconnected -> current

        else -> DatecsReader.State.Disconnecting
    }

    private fun throwIfConnected(current: ReaderState, response: CroneCommand): ReaderState =
        if (!current.isConnected()) {
            current
        } else {
            throw UnexpectedResponseForState(current, response)
        }

    /**
     * Transport lost or closed. States that can finish without the reader keep going with their
     * detached flag set. The update reboot, the first attach and falling asleep each move to their
     * next step, and everything else becomes Disconnected.
     */
    private fun reduce(
        current: ReaderState,
        transport: Action.DisconnectTransport,
    ): ReaderState {
        // The navigator is told to disconnect on every DisconnectTransport, with or without the
        // USB flag.
        transportNavigator.disconnect()

        return when {
            // An expected loss during a firmware reboot: the update is being applied, and the
            // reader reconnects through UpdateReconnect.
            current is UpdateReaderStates.Rebooting -> {
                DatecsReader.State.UpdateApplying(
                    current.info,
                    current.stats,
                    current.configuration,
                )
            }

            // First transport state seen after attaching. Connecting's entry in mutate opens the
            // link.
            current is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting

            // AwaitingRx came earlier, so the drop is taken as sleep rather than failure;
            // CheckSleep later reconnects.
            current is DatecsReader.State.FallingInSleep -> DatecsReader.State.DeepSleep

            // Backend validation does not need the reader. The true flag makes a later restart or
            // failure end in TransactionFailedDetachedFromReader.
            current is DatecsReader.State.TransactionValidating -> {
                DatecsReader.State.TransactionValidating(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.response,
                    true,
                )
            }

            // Keeps the validation result. The flag is carried on into TransactionApproved.
            current is DatecsReader.State.TransactionValidated -> {
                DatecsReader.State.TransactionValidated(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload,
                    true,
                )
            }

            current is DatecsReader.State.TransactionAuthBatchWaiting -> {
                when {
                    // With an approved payload, the lost command becomes a fast contactless
                    // command failure, which FastContactlessAbort ends detached. Without one, the
                    // transaction is dropped along with the connection.
                    current.approvedPayload != null -> {
                        DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                        )
                    }

                    else -> DatecsReader.State.Disconnected
                }
            }

            // The approval on hold becomes a command failure, which FastContactlessAbort also ends
            // detached.
            current is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> {
                DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                )
            }

            // The signature is already collected, so the flow continues detached into approval;
            // the final flag is set to true.
            current is DatecsReader.State.SignatureCollected -> {
                DatecsReader.State.SignatureCollected(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.merchantInfo,
                    current.payload,
                    current.signature,
                    true,
                )
            }

            // The approval is already known, so the transaction completes detached. That entry
            // posts another DisconnectTransport, which then yields Disconnected.
            current is DatecsReader.State.TransactionApproved -> {
                DatecsReader.State.TransactionCompletedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload,
                )
            }

            else -> DatecsReader.State.Disconnected
        }
    }

    /**
     * The transport is up after connecting, waking or reconnecting after an update, so the reader
     * must pair or verify its key next. Other states ignore Connected.
     */
    private fun reduce(current: ReaderState, connected: Action.Connected): ReaderState = when {
        current == DatecsReader.State.Connecting
                || current is DatecsReader.State.Sleeping
                || current is DatecsReader.State.AwaitingAwake
                || current is DatecsReader.State.UpdateReconnecting -> DatecsReader.State.Unauthorized
        else -> current
    }

    /**
     * Power wait from the transport. Connecting keeps the cn value as Sleeping, from which WakeUp
     * starts waking up. Waking and rebooting states ignore it. Every other state starts falling
     * asleep, so a DisconnectTransport that follows reaches DeepSleep.
     */
    private fun reduce(current: ReaderState, rx: Action.AwaitingRx): ReaderState {
        return when (current) {
            is ReaderState.WakingUp,
            is UpdateReaderStates.Rebooting
                -> current

            is DatecsReader.State.Connecting -> DatecsReader.State.Sleeping(rx.cnData)
            else -> DatecsReader.State.FallingInSleep
        }
    }
    /**
     * Requests never change the state. Each command is sent only in the state it belongs to and is
     * otherwise dropped with a debug log; debug commands are sent in any state. Each pairing step
     * needs the state produced by the previous step's reply.
     */
    @Suppress("LongParameterList", "LongMethod")
    private fun reduce(current: ReaderState, request: Action.Request): ReaderState {
        when (request.command) {
            is DatecsReaderCommand.StartPairing ->
                doSendIfInState<DatecsReader.State.Unauthorized>(current, request.command)
            is DatecsReaderCommand.ShareConfirm ->
                doSendIfInState<DatecsReader.State.PairingStarted>(current, request.command)
            is DatecsReaderCommand.ShareNonce ->
                doSendIfInState<DatecsReader.State.ConfirmShared>(current, request.command)
            is DatecsReaderCommand.DisplayCheckValue ->
                doSendIfInState<DatecsReader.State.NonceShared>(current, request.command)
            is DatecsReaderCommand.FinalizeBonding ->
                doSendIfInState<DatecsReader.State.CheckValueConfirmed>(current, request.command)
            is DatecsReaderCommand.DebugCommand ->
                doSend(request.command)
            is ManagerReaderCommand.GetInfo ->
                doSendIfInState<ReaderState.Unknown>(current, request.command)
            is ReaderConfigurator.Command.BatchCommand ->
                doSendIfInState<DatecsReader.State.ConfigurationBatch>(current, request.command)
            is DatecsUpdateDescriptorsFetcher.Command.RunCommand ->
                doSendIfInState<DatecsReader.State.FetchUpdateDescriptorsBatch>(current, request.command)
            is DatecsDescriptorsFetcherCommands.RunCommand ->
                doSendIfInState<DatecsReader.State.FetchDescriptorsBatch>(current, request.command)
        }
        // The send happens as a side effect inside the reducer, and the state is returned
        // unchanged.
        return current
    }

    /**
     * The reified T lets each call state its required state type without passing a class object.
     */
    private inline fun <reified T : ReaderState> doSendIfInState(current: ReaderState, command: ReaderCommand) {
        if (current !is T) {
            logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            return
        }
        doSend(command)
    }

    /**
     * Batch states see every response first, including unsolicited events, and apply their own
     * sequence rules. For example, a card event during a configuration batch is dropped unless its
     * sequence matches the pending request. In other states a valid frame is dispatched by its
     * command code.
     */
    @Suppress("LongMethod", "LongParameterList", "CyclomaticComplexMethod")
    private fun reduce(current: ReaderState, response: Action.Response) = when (current) {
        is DatecsReader.State.ConfigurationBatch ->
            onConfigurationResponse(current, response.request, response.response)

        is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
            onFetchUpdateDescriptorsResponse(current, response.request, response.response)
        }

        is DatecsDescriptorsFetcherStates ->
            onFetchDescriptorsResponse(current, response.request, response.response)

        is DatecsReader.State.TransactionAuthBatch ->
            onOnlineAuthResponse(current, response.request, response.response)

        is DatecsReader.State.TransactionAuthBatchStandby ->
            onOnlineAuthResponse(current, response.request, response.response)

        is DatecsReader.State.TransactionAuthBatchWaiting ->
            onOnlineAuthResponse(current, response.request, response.response)

        is DatecsReader.State.UpdateBatching ->
            onUpdateBatchResponse(current, response.request, response.response)

        else -> when {
            response.response.isValid -> {
                // Starts as current, so an unknown command code is only logged and the state stays
                // unchanged.
                var next = current
                when (response.response.command) {
                    COMMAND_DEVICE_INFO -> next = onDeviceInfo(current, response.response)
                    COMMAND_GET_CARD_STATUS -> next = onCardStatus(current, response.response)
                    COMMAND_INIT_TX -> next = onInitTransaction(current, response.response)
                    COMMAND_CANCEL_TX -> next = onTransactionCanceled(current, response.response)
                    COMMAND_CAPTURE_GRATUITY -> next = onCaptureGratuity(current, response.response)
                    COMMAND_ONLINE_AUTH_REQUIRED -> next = onOnlineAuthRequired(current, response.response)
                    COMMAND_TRANSACTION_COMPLETED -> next = onTransactionCompleted(current, response.response)
                    COMMAND_ONLINE_PIN_COMPLETED -> next = onOnlinePinCompleted(current, response.response)
                    COMMAND_PIN_ENTRY_STARTED -> next = onPinEntranceStarted(current, response.response)
                    COMMAND_PIN_ENTRY_CANCELED -> next = onPinEntranceCanceled(current, response.response)
                    COMMAND_PIN_DIGIT_ENTERED -> next = onPinDigitEntered(current, response.response)
                    COMMAND_DISPLAY_TEXT -> next = onDisplayText(current, response.response)
                    COMMAND_START_PAIRING -> next = onStartPairing(current, response.response)
                    COMMAND_CONFIRMATION_VALUE -> next = onConfirmShared(current, response.response)
                    COMMAND_NONCE_VALUE -> next = onNonceShared(current, response.response)
                    COMMAND_DISPLAY_CHECK_VALUE -> next = onDisplayCheckValue(current, response.response)
                    COMMAND_FINALIZE_BONDING -> next = onFinalizeBonding(current, response.response)
                    COMMAND_COMPLETE_PAIRING -> next = onCompletePairing(current, response.response)
                    COMMAND_CARD_INSERTED -> next = onCardPresented(current, CardPresenceState.CardInserted)
                    COMMAND_CARD_REMOVED -> next = onCardRemoved(current, response.response)
                    COMMAND_CARD_SWIPED -> next = onCardPresented(current, CardPresenceState.CardSwiped)
                    COMMAND_CTLS_CARD_READ -> next = onCardPresented(current, CardPresenceState.CtlsCardRead)
                    COMMAND_DEVICE_CVM_REQUIRED -> next = onDeviceCvmRequired(current, response.response)
                    COMMAND_TRY_OTHER_CARD -> next = onTryOtherCard(current, response.response)
                    COMMAND_TRY_OTHER_INTERFACE -> next = onTryOtherInterface(current, response.response)
                    COMMAND_CHARGING_STARTED -> next = onChargeStateChanged(current, true)
                    COMMAND_CHARGING_STOPPED -> next = onChargeStateChanged(current, false)
                    else -> logger.e("Unknown command received: ${response.response}")
                }
                next
            }

            else -> {
                logger.d("Not valid command received: ${response.response}")
                // Any frame that fails validation disconnects from a non-batch state.
                DatecsReader.State.Disconnecting
            }
        }
    }

    /**
     * In Unauthorized the stored key must first pass the key check, so the state moves to
     * VerifyKey. After a fresh pairing, the new key is applied at once inside the reducer, and
     * device info is fetched next from Unknown. Other states ignore the action.
     */
    private fun reduce(current: ReaderState, encryption: Action.SetEncryption) = when (current) {
        is DatecsReader.State.Unauthorized -> DatecsReader.State.VerifyKey(encryption.encryption)
        is DatecsReader.State.PairingFinished -> {
            // Unlike the VerifyKey path, where mutate applies the key on entering Unknown, here
            // encryption is set before the state changes.
            setTransportEncryption(encryption.encryption)
            DatecsReader.State.Unknown
        }

        else -> current
    }

    /**
     * An invalid key in Unauthorized makes the reader Invalid; in other states it throws while the
     * reader is connected.
     */
    private fun reduce(current: ReaderState, invalid: Action.SetKeyIsInvalid) = when (current) {
        is DatecsReader.State.Unauthorized -> DatecsReader.State.Invalid
        else -> throwIfConnected(current, invalid)
    }

    /**
     * Command timeout. In fast contactless, a lost authorizer command with an approved payload, or
     * a failed approved message, is kept for detached completion. Rebooting and disconnected
     * states ignore it, and any other state disconnects.
     */
    @Suppress("LongMethod")
    private fun reduce(current: ReaderState, timeout: Action.CommandTimeout) = when (current) {
        is DatecsReader.State.TransactionAuthBatchWaiting -> when (current.approvedPayload) {
            // Without an approved payload there is nothing to finish detached, so the reader
            // disconnects.
            null -> DatecsReader.State.Disconnecting
            else -> DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig
            )
        }

        is DatecsReader.State.DisplayApprovedMessage -> when (current.isFastContactlessTx) {
            // Only non-fast-contactless approvals disconnect here. A fast contactless one goes to
            // the display failure state, which FcCompletedDetachedFromReader completes.
            false -> DatecsReader.State.Disconnecting
            else -> DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
        }

        is ReaderState.Disconnected,
        is UpdateReaderStates.Rebooting -> current // silently ignoring

        else -> DatecsReader.State.Disconnecting
    }

    /**
     * A command that was not sent follows the same rules as a timeout.
     */
    @Suppress("LongMethod")
    private fun reduce(current: ReaderState, sent: Action.CommandNotSent) = when (current) {
        is DatecsReader.State.TransactionAuthBatchWaiting -> when (current.approvedPayload) {
            null -> DatecsReader.State.Disconnecting
            else -> DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig
            )
        }

        is DatecsReader.State.DisplayApprovedMessage -> when (current.isFastContactlessTx) {
            false -> DatecsReader.State.Disconnecting
            else -> DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
        }

        is ReaderState.Disconnected,
        is UpdateReaderStates.Rebooting -> current // silently ignoring

        else -> DatecsReader.State.Disconnecting
    }

    /**
     * Configuration starts only from NotConfigured. The entry shows the message, and its reply
     * leads to ConfigurationStarted.
     */
    private fun reduce(current: ReaderState, start: Action.ConfigurationStart) = when (current) {
        is DatecsReader.State.NotConfigured -> DatecsReader.State.ConfigurationStarting(
            current.info,
            start.message,
            start.context,
        )

        else -> current
    }

    /**
     * Configuration cycles between Batch and Result for as many batches as the configurator sends,
     * and each new batch starts with empty results.
     */
    private fun reduce(current: ReaderState, batch: Action.ConfigurationBatch) = when (current) {
        is DatecsReader.State.ConfigurationStarted ->
            DatecsReader.State.ConfigurationBatch(
                current.info,
                current.configurationContext,
                batch.commands,
                emptyList(),
                batch.context,
            )

        is DatecsReader.State.ConfigurationResult ->
            DatecsReader.State.ConfigurationBatch(
                current.info,
                current.configurationContext,
                batch.commands,
                emptyList(),
                batch.context,
            )

        else -> current
    }

    /**
     * Any configuration phase can fail. ConfigurationFailing shows the message, and its reply
     * reaches ConfigurationFailed.
     */
    @Suppress("LongMethod")
    private fun reduce(current: ReaderState, failed: Action.ConfigurationFailed) = when (current) {
        is DatecsReader.State.ConfigurationStarted -> DatecsReader.State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )

        is DatecsReader.State.ConfigurationBatch -> DatecsReader.State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )

        is DatecsReader.State.ConfigurationCommunicationFinished -> DatecsReader.State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )

        is DatecsReader.State.ConfigurationResult -> DatecsReader.State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )

        else -> current
    }

    /**
     * Taken only after a batch result; any other state ignores it.
     */
    @Suppress("LongMethod")
    private fun reduce(current: ReaderState, command: Action.FinishConfigurationCommand) = when (current) {
        is DatecsReader.State.ConfigurationResult -> DatecsReader.State.ConfigurationCommunicationFinished(
            current.info,
            command.namedCommands,
            command.softwareUpdate,
            command.pinByPassSupport,
        )

        else -> current
    }

    /**
     * Done may come straight after Started when no batch was needed. Either way, update
     * descriptors are fetched next.
     */
    @Suppress("LongMethod")
    private fun reduce(current: ReaderState, done: Action.ConfigurationDone) = when (current) {
        is DatecsReader.State.ConfigurationCommunicationFinished -> DatecsReader.State.FetchUpdateDescriptors(
            current.info,
            done.configuration,
        )

        is DatecsReader.State.ConfigurationStarted -> DatecsReader.State.FetchUpdateDescriptors(
            current.info,
            done.configuration,
        )

        else -> throwIfConnected(current, done)
    }

    /**
     * The configurator's results replace the raw replies the batch collected.
     */
    @Suppress("LongMethod")
    private fun reduce(current: ReaderState, result: Action.ConfigurationBatchResult) = when (current) {
        is DatecsReader.State.ConfigurationBatch -> DatecsReader.State.ConfigurationResult(
            current.info,
            current.configurationContext,
            result.result,
            result.context,
        )

        else -> throwIfConnected(current, result)
    }

    /**
     * Lets configuration start again after a failure; in other states the action throws while
     * connected.
     */
    @Suppress("LongMethod")
    private fun reduce(current: ReaderState, state: Action.SetNotConfiguredState) = when (current) {
        is DatecsReader.State.ConfigurationFailed -> DatecsReader.State.NotConfigured(current.info)
        else -> throwIfConnected(current, state)
    }

    /**
     * Starts a descriptor batch with empty results. onFetchUpdateDescriptorsResponse collects the
     * replies.
     */
    @Suppress("LongMethod")
    private fun reduce(current: ReaderState, batch: Action.UpdateDescriptorsBatch) = when (current) {
        is DatecsReader.State.FetchUpdateDescriptors -> DatecsReader.State.FetchUpdateDescriptorsBatch(
            current.info,
            current.configuration,
            batch.commands,
            emptyList(),
            batch.context,
        )

        else -> throwIfConnected(current, batch)
    }

    /**
     * New stats are created with the update status. The battery and card values are filled in by
     * the next two replies.
     */
    @Suppress("LongMethod")
    private fun reduce(current: ReaderState, done: Action.UpdateDescriptorsDone) = when (current) {
        is DatecsReader.State.FetchUpdateDescriptors -> DatecsReader.State.FetchingBatteryStats(
            current.info,
            current.configuration,
            CardReaderStats.create(null, null, done.status),
        )

        is DatecsReader.State.FetchUpdateDescriptorsBatch -> DatecsReader.State.FetchingBatteryStats(
            current.info,
            current.configuration,
            CardReaderStats.create(null, null, done.status),
        )

        else -> throwIfConnected(current, done)
    }

    /**
     * A descriptor failure is handled as a configuration failure, so its message is shown on the
     * reader.
     */
    @Suppress("LongMethod")
    private fun reduce(current: ReaderState, failed: Action.UpdateDescriptorsFailed) = when (current) {
        is DatecsReader.State.FetchUpdateDescriptors -> DatecsReader.State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )

        is DatecsReader.State.FetchUpdateDescriptorsBatch -> DatecsReader.State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )

        else -> throwIfConnected(current, failed)
    }

    // Private reducers that turn each incoming action into the next reader state, or hand the
    // action to throwIfConnected when the current state does not accept it.

    private fun reduce(current: ReaderState, action: Action.StartTransaction): ReaderState =
        when (current) {
            is DatecsReader.State.Ready ->
                DatecsReader.State.TransactionStarted(
                    current.info,
                    current.stats,
                    current.configuration,
                    action.transaction
                )
            is DatecsReader.State.UpdateBatching ->
                DatecsReader.State.UpdateBatching(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.command,
                    action.transaction
                )
            is DatecsReader.State.UpdateStarted ->
                DatecsReader.State.TransactionStarted(
                    current.info,
                    current.stats,
                    current.configuration,
                    action.transaction
                )
            is DatecsReader.State.UpdateBatch ->
                DatecsReader.State.TransactionStarted(
                    current.info,
                    current.stats,
                    current.configuration,
                    action.transaction
                )
            is DatecsReader.State.WaitingForAmount ->
                DatecsReader.State.TransactionStarted(
                    current.info,
                    current.stats,
                    current.configuration,
                    action.transaction
                )
            is DatecsReader.State.UpdateFailed ->
                DatecsReader.State.TransactionStarted(
                    current.info,
                    current.stats,
                    current.configuration,
                    action.transaction
                )
            else -> throwIfConnected(current, action)
        }

    /**
     * Descriptors are fetched once the final amount is set; the batch starts with empty results.
     */
    private fun reduce(current: ReaderState, action: Action.DescriptorFetcherBatch) =
        if (current is DatecsReader.State.HasFinalAmount) {
            DatecsReader.State.FetchDescriptorsBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.commands,
                emptyList()
            )
        } else {
            throwIfConnected(current, action)
        }

    /**
     * A failed descriptor fetch declines with no transaction config.
     */
    private fun reduce(current: ReaderState, action: Action.DescriptorFetcherFailed) =
        if (current is DatecsReader.State.HasFinalAmount) {
            DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                action.reason
            )
        } else {
            throwIfConnected(current, action)
        }

    /**
     * The fetched descriptors move the batch on to HasDescriptors, from which InitTransaction
     * starts the reader command.
     */
    private fun reduce(current: ReaderState, action: Action.SetHasDescriptors): ReaderState =
        when (current) {
            // Fetching the descriptors was canceled, so the transaction is declined instead of going on.
            is DatecsReader.State.FetchDescriptorsCanceled -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                current.reason
            )

            is DatecsReader.State.FetchDescriptorsBatch -> DatecsReader.State.HasDescriptors(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.descriptors
            )

            else -> throwIfConnected(current, action)
        }

    /**
     * Gratuity request. The checks run in order: unsupported request type, reader software older
     * than the type requires, then the current state. Example: software version 10 with
     * minPAVersionCode 12 gives GratuityTypeNotSupported, and a later SetGratuityValue continues
     * from there.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.RequestGratuity
    ): ReaderState {
        // Non-transaction states, and requests for other transactions, are ignored and never
        // throw.
        return if (current is TransactionReaderStates) {
            if (current.transaction.id == action.transaction.id) {
                when {
                    action.requestType !is GratuityRequestType.Total &&
                            action.requestType !is GratuityRequestType.Extra &&
                            action.requestType !is GratuityRequestType.Percent -> {
                        DatecsReader.State.GratuityTypeNotSupported(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            requestType = action.requestType,
                            maxPercentage = action.maxPercentage,
                            allowCents = action.allowCents

                        )
                    }

                    current.info.software.softwareVersionCode < action.requestType.minPAVersionCode -> {
                        DatecsReader.State.GratuityTypeNotSupported(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            requestType = action.requestType,
                            maxPercentage = action.maxPercentage,
                            allowCents = action.allowCents
                        )
                    }

                    // The command gets its sequence number here, and the WaitingForGratuity entry
                    // in mutate sends it.
                    current is DatecsReader.State.TransactionStarted -> {
                        DatecsReader.State.WaitingForGratuity(
                            current.info,
                            current.stats,
                            current.configuration,
                            action.transaction,
                            action.requestType,
                            action.maxPercentage,
                            action.allowCents,
                            action.command.toCroneCommand(sequence.nextValue())
                        )
                    }
                    // A retry after the gratuity error message was shown.
                    current is DatecsReader.State.GratuityErrorMessageShown -> {
                        DatecsReader.State.WaitingForGratuity(
                            current.info,
                            current.stats,
                            current.configuration,
                            action.transaction,
                            action.requestType,
                            action.maxPercentage,
                            action.allowCents,
                            action.command.toCroneCommand(sequence.nextValue())
                        )
                    }
                    // A late request after the transaction was declined, failed or completed is
                    // ignored.
                    current is DatecsReader.State.TransactionDeclined ||
                            current is TransactionReaderStates.Failing ||
                            current is TransactionReaderStates.Completed -> {
                        current
                    }
                    else -> {
                        throwIfConnected(current, action)
                    }
                }
            } else {
                current
            }
        } else {
            current
        }
    }

    /**
     * CancelGratuityRequested comes from CancelTransaction during WaitingForGratuity; here the
     * reader is asked to cancel. A wrong id or state throws while connected.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.CancelGratuity
    ): ReaderState =
        if (current is DatecsReader.State.CancelGratuityRequested) {
            if (current.transaction.id == action.id) {
                DatecsReader.State.CancelingGratuity(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    action.reason,
                )
            } else {
                throwIfConnected(current, action)
            }
        } else {
            throwIfConnected(current, action)
        }

    /**
     * A gratuity failure declines with no config, whether or not the reader had already provided a
     * value.
     */
    private fun reduce(current: ReaderState, action: Action.FailGratuity): ReaderState =
        when {
            current is DatecsReader.State.TransactionStarted &&
                    current.transaction.id == action.id -> {
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    action.reason
                )
            }
            current is DatecsReader.State.GratuityProvided &&
                    current.transaction.id == action.id -> {
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    action.reason
                )
            }
            else -> {
                throwIfConnected(current, action)
            }
        }

    /**
     * The gratuity step is done. The transaction now carries the gratuity and moves on to
     * installments or the final amount.
     */
    private fun reduce(current: ReaderState, action: Action.SetGratuityValue): ReaderState =
        when {
            current is DatecsReader.State.TransactionStarted && current.transaction.id == action.transaction.id -> {
                DatecsReader.State.HasGratuityValue(
                    current.info,
                    current.stats,
                    current.configuration,
                    action.transaction
                )
            }

            current is DatecsReader.State.GratuityProvided && current.transaction.id == action.transaction.id -> {
                DatecsReader.State.HasGratuityValue(
                    current.info,
                    current.stats,
                    current.configuration,
                    action.transaction
                )
            }

            current is DatecsReader.State.GratuityTypeNotSupported && current.transaction.id == action.transaction.id -> {
                // a value can still be set after the gratuity type was reported as not supported
                DatecsReader.State.HasGratuityValue(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = action.transaction
                )
            }

            else -> {
                throwIfConnected(current, action)
            }
        }

    /**
     * Error text for a provided gratuity value. mutate shows it, and the request settings are kept
     * so that a new RequestGratuity can retry.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.ShowGratuityErrorMessage
    ): ReaderState =
        if (current is DatecsReader.State.GratuityProvided) {
            if (current.transaction.id == action.id) {
                DatecsReader.State.ShowingGratuityErrorMessage(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    action.error,
                    action.message,
                )
            } else {
                throwIfConnected(current, action)
            }
        } else {
            throwIfConnected(current, action)
        }

    /**
     * An installment failure declines from HasGratuityValue or while waiting for the choice.
     */
    private fun reduce(current: ReaderState, action: Action.FailInstallment): ReaderState =
        if (current is DatecsReader.State.HasGratuityValue && current.transaction.id == action.id) {
            DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                action.reason
            )
        } else if (
            current is DatecsReader.State.WaitingForInstallment &&
            current.transaction.id == action.id
        ) {
            DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                action.reason
            )
        } else {
            throwIfConnected(current, action)
        }

    /**
     * failure starts as null; CancelTransaction may set it while the text is on screen.
     */
    private fun reduce(current: ReaderState, action: Action.WaitForInstallment): ReaderState =
        if (current is DatecsReader.State.HasGratuityValue && current.transaction.id == action.id) {
            DatecsReader.State.ShowingWaitingForInstallmentMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.options,
                action.message,
                null
            )
        } else {
            throwIfConnected(current, action)
        }

    /**
     * The chosen option is recorded, and SetFinalAmount follows.
     */
    private fun reduce(current: ReaderState, action: Action.SelectInstallment): ReaderState =
        if (current is DatecsReader.State.WaitingForInstallment && current.transaction.id == action.id) {
            DatecsReader.State.InstallmentSelected(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.option
            )
        } else {
            throwIfConnected(current, action)
        }

    /**
     * The final amount may follow the gratuity directly or an installment choice.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetFinalAmount
    ): ReaderState =
        if (current is DatecsReader.State.HasGratuityValue && current.transaction.id == action.transaction.id) {
            DatecsReader.State.HasFinalAmount(
                current.info,
                current.stats,
                current.configuration,
                action.transaction
            )
        } else if (current is DatecsReader.State.InstallmentSelected && current.transaction.id == action.transaction.id) {
            DatecsReader.State.HasFinalAmount(
                current.info,
                current.stats,
                current.configuration,
                action.transaction
            )
        } else {
            throwIfConnected(current, action)
        }

    /**
     * The command gets its sequence number now. The card status query goes first, and its reply
     * moves on to sending this command.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.InitTransaction
    ): ReaderState =
        if (current is DatecsReader.State.HasDescriptors) {
            DatecsReader.State.TransactionFetchingCardState(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.descriptors,
                action.context,
                action.command.toCroneCommand(
                    seq = sequence.nextValue()
                )
            )
        } else {
            throwIfConnected(current, action)
        }

    /**
     * The reader asked for online auth; the authorizer's config and the reader response are
     * stored.
     */
    private fun reduce(current: ReaderState, action: Action.RequestAuth): ReaderState =
        if (
            current is DatecsReader.State.TransactionConfirmedByReader &&
            current.transaction.id == action.id
        ) {
            DatecsReader.State.TransactionAuthRequired(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.config,
                action.response
            )
        } else {
            throwIfConnected(current, action)
        }

    /**
     * The reader finished the transaction itself, and validation runs on its response.
     */
    private fun reduce(current: ReaderState, action: Action.RequestValidation): ReaderState {
        return if (
            current is DatecsReader.State.TransactionCanceledByReader &&
            current.transaction.id == action.id
        ) {
            DatecsReader.State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.config,
                action.response,
                false
            )
        } else {
            throwIfConnected(current, action)
        }
    }

    /**
     * WakeUp acts only in Sleeping, passing the cn value on for the wake-up chain.
     */
    private fun reduce(current: ReaderState, action: Action.WakeUp): ReaderState =
        if (current is DatecsReader.State.Sleeping) {
            DatecsReader.State.WakingUp(current.cnValue)
        } else {
            current
        }

    /**
     * The chain is sent on entering AwaitingAwake.
     */
    private fun reduce(current: ReaderState, action: Action.SendWakeupChain): ReaderState =
        if (current is DatecsReader.State.WakingUp) {
            DatecsReader.State.AwaitingAwake(action.data)
        } else {
            throwIfConnected(current, action)
        }

    /**
     * An init failure declines from HasDescriptors or after the reader rejected init.
     */
    private fun reduce(current: ReaderState, action: Action.InitTransactionFailed): ReaderState =
        when (current) {
            is DatecsReader.State.HasDescriptors ->
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    action.reason
                )
            is DatecsReader.State.TransactionInitializationFailed ->
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    action.reason
                )
            else -> throwIfConnected(current, action)
        }

    /**
     * Authorizer batch. After an auth cancel it goes straight to validation with the stored event.
     * From auth required or a fast contactless request, it starts a batch with empty results and
     * events. Other states and ids are ignored.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionAuthorizerBatch
    ): ReaderState =
        if (
            current is DatecsReader.State.TransactionAuthCanceled &&
            current.transaction.id == action.id
        ) {
            DatecsReader.State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.transactionConfig,
                listOf(current.event.rawData()),
                false
            )
        } else if (
            current is DatecsReader.State.TransactionAuthRequired &&
            current.transaction.id == action.id
        ) {
            DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.transactionConfig,
                action.commands,
                emptyList(),
                emptyList(),
                action.approvedPayload,
                action.declinedPayload
            )
        } else if (
            current is DatecsReader.State.TransactionAuthFastContactlessRequestSent &&
            current.transaction.id == action.id
        ) {
            DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.transactionConfig,
                action.commands,
                emptyList(),
                emptyList(),
                action.approvedPayload,
                action.declinedPayload
            )
        } else {
            current
        }

    /**
     * A command is now pending, and the batch waits for the reply with its sequence.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionAuthorizerRunCommand
    ): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionAuthBatch -> {
                DatecsReader.State.TransactionAuthBatchWaiting(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.commands,
                    current.results,
                    current.events,
                    action.command,
                    current.approvedPayload,
                    current.declinedPayload
                )
            }

            is DatecsReader.State.TransactionAuthBatchStandby -> {
                DatecsReader.State.TransactionAuthBatchWaiting(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.commands,
                    current.results,
                    current.events,
                    action.command,
                    current.approvedPayload,
                    current.declinedPayload
                )
            }

            else -> {
                throwIfConnected(current, action)
            }
        }
    /**
     * Authorizer failure for the matching transaction. Detached states fail detached, a reader
     * that already stopped is declined at once, and otherwise the reader is asked to cancel. Other
     * states or ids keep their state.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFailed): ReaderState = (current as? TransactionAuthorizerState)?.takeIf { state -> state.transaction.id == failed.id }?.run {
        when (current) {
            is TransactionAuthFastContactlessRequestSent -> when {
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(info, stats, configuration, transaction, transactionConfig, failed.reason)
                current.isTxStopped -> TransactionDeclined(info, stats, configuration, transaction, transactionConfig, failed.reason)
                // With sendAbort the cancel keeps the config and hides the failure message.
                failed.sendAbort -> TransactionCanceling(info, stats, configuration, transaction, failed.reason, false, null, transactionConfig)
                else -> TransactionCanceling(info, stats, configuration, transaction, failed.reason, true, null, null)
            }
            is TransactionAuthFastContactlessApproveOnHold -> when {
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(info, stats, configuration, transaction, transactionConfig, failed.reason)
                else -> TransactionDeclined(info, stats, configuration, transaction, transactionConfig, failed.reason)
            }
            is TransactionAuthFastContactlessApproved -> when {
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(info, stats, configuration, transaction, transactionConfig, failed.reason)
                else -> TransactionDeclined(info, stats, configuration, transaction, transactionConfig, failed.reason)
            }
            else -> when {
                // The reader already stopped, or auth was canceled, so no cancel is sent.
                current is TransactionAuthRequired && current.isTxStopped || current is TransactionAuthCanceled -> TransactionDeclined(info, stats, configuration, transaction, transactionConfig, failed.reason)
                else -> TransactionCanceling(info, stats, configuration, transaction, failed.reason, true, null)
            }
        }
    } ?: current
    /**
     * Fast contactless failure. Detached states fail detached, and every other matching authorizer
     * state is declined.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFastContactlessFailed): ReaderState = (current as? TransactionAuthorizerState)?.takeIf { state -> state.transaction.id == failed.id }?.run {
        when {
            current is TransactionAuthFastContactlessDeclined && current.isDetachedFromReader
                    || current is TransactionAuthFastContactlessApproveOnHold && current.isDetachedFromReader
                    || current is TransactionAuthFastContactlessApproved && current.isDetachedFromReader -> TransactionFailedDetachedFromReader(info, stats, configuration, transaction, transactionConfig, failed.reason)
            else -> TransactionDeclined(info, stats, configuration, transaction, transactionConfig, failed.reason)
        }
    } ?: current
    /**
     * The batch is finished, and the next reader event decides between online PIN and validation.
     * Repeats and online PIN entry ignore it.
     */
    private fun reduce(current: ReaderState, done: Action.TransactionAuthorizerBatchDone): ReaderState {
        return when (current) {
            is TransactionAuthBatch -> TransactionAuthBatchDone(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig)
            is TransactionAuthBatchStandby -> TransactionAuthBatchDone(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig)
            is OnlinePinEntrance -> current
            is TransactionAuthBatchDone -> current
            else -> throwIfConnected(current, done)
        }
    }
    /**
     * Only TransactionAuthRequired for the same transaction takes it, and isTxStopped is carried
     * over.
     */
    private fun reduce(current: ReaderState, request: Action.TransactionAuthorizerFastContactLessRequest): ReaderState = when (current) {
        is TransactionAuthRequired -> when {
            current.transaction.id == request.id -> TransactionAuthFastContactlessRequestSent(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, isTxStopped = current.isTxStopped)
            else -> current
        }
        else -> current
    }
    /**
     * Only a fast contactless command failure for the same transaction is aborted, detached from
     * the reader.
     */
    private fun reduce(current: ReaderState, abort: Action.TransactionAuthorizerFastContactlessAbort): ReaderState = when (current) {
        is TransactionAuthorizerState.FastContactlessCommandFailed -> when {
            current.transaction.id == abort.id -> TransactionFailedDetachedFromReader(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, abort.failureReason)
            else -> current
        }
        else -> current
    }
    /**
     * Completes detached with the approved payload after the approved message could not be shown.
     */
    private fun reduce(current: ReaderState, reader: Action.TransactionAuthorizerFcCompletedDetachedFromReader): ReaderState = when (current) {
        is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed -> when {
            current.transaction.id == reader.id -> TransactionCompletedDetachedFromReader(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, reader.approvedPayload)
            else -> current
        }
        else -> current
    }
    /**
     * The approval waits for the reader's completion event, either replayed from the buffered
     * events or received later.
     */
    private fun reduce(current: ReaderState, hold: Action.TransactionAuthorizerFastContactlessApproveOnHold): ReaderState = when (current) {
        is TransactionAuthBatch -> TransactionAuthFastContactlessApproveOnHold(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, hold.approvedPayload, false)
        is TransactionAuthBatchStandby -> TransactionAuthFastContactlessApproveOnHold(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, hold.approvedPayload, false)
        is OnlinePinEntrance -> current
        is TransactionAuthFastContactlessApproveOnHold -> current
        else -> throwIfConnected(current, hold)
    }
    /**
     * Same as the approval on hold, for a decline.
     */
    private fun reduce(current: ReaderState, hold: Action.TransactionAuthorizerFastContactlessDeclinedOnHold): ReaderState = when (current) {
        is TransactionAuthBatch -> TransactionAuthFastContactlessDeclinedOnHold(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, hold.declinedPayload, false)
        is TransactionAuthBatchStandby -> TransactionAuthFastContactlessDeclinedOnHold(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, hold.declinedPayload, false)
        is OnlinePinEntrance -> current
        is TransactionAuthFastContactlessDeclinedOnHold -> current
        else -> throwIfConnected(current, hold)
    }
    /**
     * Starts again from HasFinalAmount with the restart transaction, so descriptors are fetched
     * again. A detached decline fails instead.
     */
    private fun reduce(current: ReaderState, restart: Action.TransactionAuthorizerFastContactlessRestart): ReaderState = current.let { state ->
        when (state) {
            is TransactionAuthFastContactlessDeclined -> when (state.transaction.id) {
                restart.transaction.id -> when {
                    state.isDetachedFromReader -> TransactionFailedDetachedFromReader(state.info, state.stats, state.configuration, state.transaction, state.transactionConfig, restart.failureReason)
                    else -> HasFinalAmount(state.info, state.stats, state.configuration, restart.transaction)
                }
                else -> state
            }
            else -> state
        }
    }
    /**
     * Validation result for the same transaction; the detached flag is kept.
     */
    private fun reduce(current: ReaderState, validated: Action.SetTransactionValidated): ReaderState = when (current) {
        is TransactionValidating -> when {
            current.transaction.id == validated.id -> TransactionValidated(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, validated.payload, current.isDetachedFromReader)
            else -> current
        }
        else -> current
    }
    /**
     * Restarts from HasFinalAmount with the new transaction, unless the reader is detached, in
     * which case the transaction fails.
     */
    private fun reduce(current: ReaderState, restart: Action.TransactionValidationRestart): ReaderState = when (current) {
        is TransactionValidating -> when {
            current.transaction.id == restart.transaction.id -> when {
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, restart.failureReason)
                else -> HasFinalAmount(current.info, current.stats, current.configuration, restart.transaction)
            }
            else -> current
        }
        else -> current
    }
    /**
     * A signature is required after validation or a fast contactless approval; other states throw
     * while connected.
     */
    private fun reduce(current: ReaderState, signature: Action.TransactionRequireSignature): ReaderState = when (current) {
        is TransactionValidated -> SignatureCollecting(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, signature.merchantInfo, signature.payload, signature.message)
        is TransactionAuthFastContactlessApproved -> SignatureCollecting(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, signature.merchantInfo, signature.payload, signature.message)
        else -> throwIfConnected(current, signature)
    }
    /**
     * The last flag starts as false, and a later DisconnectTransport rebuilds the state with it
     * set to true.
     */
    private fun reduce(current: ReaderState, collected: Action.TransactionSignatureCollected): ReaderState = when (current) {
        is SignatureCollecting -> when {
            current.transaction.id == collected.id -> SignatureCollected(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.merchantInfo, current.payload, collected.signature, false)
            else -> current
        }
        else -> current
    }
    /**
     * Any signature collector state for the same transaction is declined.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionSignatureFailed): ReaderState = when (current) {
        is TransactionSignatureCollectorState -> when {
            current.transaction.id == failed.id -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, failed.reason)
            else -> current
        }
        else -> current
    }
    /**
     * A validation failure for the same transaction declines it, or fails it detached when the
     * reader is gone.
     */
    private fun reduce(current: ReaderState, failed: Action.SetValidationFailed): ReaderState = current.let { state ->
        state.run {
            when {
                current is TransactionValidating && current.transaction.id == failed.id -> when {
                    current.isDetachedFromReader -> TransactionFailedDetachedFromReader(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, failed.reason)
                    else -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, failed.reason)
                }
                else -> state
            }
        }
    }
    /**
     * Card status is requested once the approved message was shown; the WaitingCardStatus entry
     * sends the query.
     */
    private fun reduce(current: ReaderState, status: Action.GetCardStatus): ReaderState = when(current){
        is ApprovedMessageShown -> when(current.transaction.id){
            status.transactionId -> WaitingCardStatus(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
            else -> current
        }
        else -> current
    }
    /**
     * The remove-card message is taken only in a card status state of the same transaction.
     */
    private fun reduce(current: ReaderState, message: Action.ShowRemoveCardMessage): ReaderState = when (current) {
        is RemoveCardState.CardStatus -> when (current.transaction.id) {
            message.command.transactionId -> ShowingRemoveCardMessage(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload, message.command)
            else -> current
        }
        else -> current
    }
    /**
     * Card removal is reported from three states, and all of them lead to the thank-you message.
     */
    private fun reduce(current: ReaderState, card: Action.RemoveCard): ReaderState = when (current) {
        is CardPresentStatus -> when(current.transaction.id){
            card.transactionId -> CardIsRemoved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
            else -> current
        }
        is ApprovedMessageShown -> when(current.transaction.id){
            card.transactionId -> CardIsRemoved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
            else -> current
        }
        is RemoveCardMessageShown -> when(current.transaction.id){
            card.transactionId -> CardIsRemoved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
            else -> current
        }
        else -> current
    }
    /**
     * Keeps the fast contactless mark, so a failed display takes the detached path.
     */
    private fun reduce(current: ReaderState, message: Action.ShowApprovedMessage): ReaderState = current.let { state ->
        state.run {
            when {
                current is TransactionApproved && current.transaction.id == message.transactionId -> DisplayApprovedMessage(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload, message.message, isFastContactlessTx = current.isFastContactlessTx)
                else -> state
            }
        }
    }
    /**
     * Entered after the display reply, or directly from any approved transaction state.
     */
    private fun reduce(current: ReaderState, shown: Action.SetApprovedMessageShown): ReaderState = current.let { state ->
        state.run {
            when {
                current is ShowingApprovedMessage && current.transaction.id == shown.transactionId -> ApprovedMessageShown(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                current is TransactionReaderStates.Approved && current.transaction.id == shown.transactionId -> ApprovedMessageShown(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                else -> state
            }
        }
    }
    // This file is an excerpt of the class DatecsReaderV2. It shows the part that reduces
    // a reader state by each action, and the members from other parts that this part uses:
    //   private fun throwIfConnected(current: ReaderState, action: Action): ReaderState
    //   private fun throwIfConnected(current: ReaderState, response: CroneCommand): ReaderState
    //   abstract class Action
    //   class SetReady : Action()
    //   class SetWaitingForAmount : Action()
    //   class TransactionApproved : Action()
    //   class ShowThankYouMessage : Action()
    //   class ShowPaymentCanceledMessage : Action()
    //   class CompleteTransaction : Action()
    //   class CancelTransaction : Action()
    //   class StopTransaction : Action()
    //   class SetUpdating : Action()
    //   class UpdateRunCommand : Action()
    //   class UpdateSetInProgress : Action()
    //   class UpdateSetFailed : Action()
    //   class UpdateSetBatch : Action()
    //   class UpdateRestart : Action()
    //   class UpdateSetRebooting : Action()

    class UnexpectedActionForState(
        state: ReaderState?,
        action: Action
    ) : AssertionError("Action $action is not supported in state $state")

    /**
     * Approval is taken from validated, signature collected or fast contactless approved, for the
     * same id; other states throw while connected. The detached flag is carried over.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionApproved
    ): ReaderState = when (current) {
        is State.TransactionValidated -> {
            if (current.transaction.id != action.id) current
            else State.TransactionApproved(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = action.payload,
                isDetachedFromReader = current.isDetachedFromReader
            )
        }

        is State.SignatureCollected -> {
            if (current.transaction.id != action.id) current
            else State.TransactionApproved(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = action.payload,
                isDetachedFromReader = current.isDetachedFromReader
            )
        }

        is DatecsReader.State.TransactionAuthFastContactlessApproved -> {
            // Marks the approval as fast contactless, so display failures go to the detached path.
            if (current.transaction.id != action.id) current
            else State.TransactionApproved(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = action.payload,
                isDetachedFromReader = current.isDetachedFromReader,
                isFastContactlessTx = true
            )
        }

        else -> this.throwIfConnected(current, action)
    }

    /**
     * Cancel from the app. Only transaction states with a matching id react. Early states decline
     * at once, messages and init steps record the failure for later, reader states send a cancel,
     * and PIN states cancel through the app path. Unlisted states keep their state.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.CancelTransaction
    ): ReaderState = when (current) {
        is TransactionReaderStates -> {
            if (current.transaction.id != action.transactionId) current
            else when (current) {
                is DatecsReader.State.TransactionStarted -> State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    null,
                    reason = action.reason,
                    showFailureMessage = true,
                )
                is State.ShowingWaitingForInstallmentMessage -> State.ShowingWaitingForInstallmentMessage(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    options = current.options,
                    failure = action.reason,
                    message = current.message,
                )
                is State.WaitingForInstallment -> State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    null,
                    reason = action.reason,
                )
                is DatecsReader.State.FetchDescriptorsBatch -> {
                    // Waits for the in-flight reply or SetHasDescriptors before declining.
                    DatecsReader.State.FetchDescriptorsCanceled(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        reason = action.reason,
                    )
                }
                is DatecsReader.State.HasDescriptors -> {
                    DatecsReader.State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        null,
                        reason = action.reason,
                        showFailureMessage = true,
                    )
                }
                is DatecsReader.State.WaitingForGratuity -> DatecsReader.State.CancelGratuityRequested(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    requestType = current.requestType,
                    maxPercentage = current.maxPercentage,
                    allowCents = current.allowCents,
                    reason = action.reason,
                )
                is State.ShowingGratuityErrorMessage -> State.ShowingGratuityErrorMessage(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    message = current.message,
                    requestType = current.requestType,
                    maxPercentage = current.maxPercentage,
                    allowCents = current.allowCents,
                    error = current.error,
                    failure = action.reason,
                )
                is State.GratuityErrorMessageShown -> State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    null,
                    reason = action.reason,
                    showFailureMessage = true,
                )
                is DatecsReader.State.TransactionFetchingCardState -> {
                    // The failure is carried into TransactionInitializing when the card status
                    // arrives. Init is still sent, and its reply then starts the cancel.
                    DatecsReader.State.TransactionFetchingCardState(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        context = current.context,
                        command = current.command,
                        descriptors = current.descriptors,
                        scheduledFailure = action.reason,
                    )
                }
                is DatecsReader.State.TransactionInitializing -> {
                    // Applied when the init reply arrives, in onInitTransaction.
                    DatecsReader.State.TransactionInitializing(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        context = current.context,
                        command = current.command,
                        descriptors = current.descriptors,
                        scheduledFailure = action.reason,
                    )
                }
                is DatecsReader.State.TransactionInitialized -> State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = action.reason,
                    showFailureMessage = false
                )
                is DatecsReader.State.TransactionMessageFromReader -> State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = action.reason,
                    showFailureMessage = false
                )
                is DatecsReader.State.PinEntrance -> {
                    // The entry sends COMMAND_CANCEL_TX, and the reply restores PinEntrance.
                    DatecsReader.State.PinEntranceCanceledByApp(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        context = current.context,
                        digits = current.digits,
                        descriptors = current.descriptors
                    )
                }

                is DatecsReader.State.OnlinePinEntrance -> {
                    // The online PIN is canceled the same way.
                    DatecsReader.State.OnlinePinEntranceCanceledByApp(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = current.digits,
                        transactionConfig = current.transactionConfig
                    )
                }
                is DatecsReader.State.SignatureCollecting ->
                    DatecsReader.State.SignatureCanceled(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        merchantInfo = current.merchantInfo,
                        payload = current.payload,
                        transactionConfig = current.transactionConfig,
                    )
                is DatecsReader.State.GratuityTypeNotSupported -> State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    null,
                    reason = action.reason,
                    showFailureMessage = true,
                )
                else -> current
            }
        }

        else -> current
    }

    /**
     * Transaction done: battery and card stats are fetched again, and the reader returns to
     * Configured.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.StopTransaction
    ): ReaderState = when (current) {
        is State.TransactionCompleted -> State.FetchingBatteryStats(
            current.info, current.configuration, current.stats
        )
        else -> throwIfConnected(current, action)
    }

    /**
     * Completion is taken from ThankYouMessageShown or PaymentCanceledMessageShown. An approved
     * transaction completes only when detached; otherwise it throws.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.CompleteTransaction
    ): ReaderState = when (current) {
        is State.ThankYouMessageShown -> {
            if (current.transaction.id != action.transactionId) current
            else State.TransactionCompleted(
                current.info, current.stats, current.configuration, current.transaction
            )
        }

        is State.PaymentCanceledMessageShown -> {
            if (current.transaction.id != action.transactionId) current
            else State.TransactionCompleted(
                current.info, current.stats, current.configuration, current.transaction
            )
        }

        is State.TransactionApproved -> {
            if (current.transaction.id != action.transactionId) current
            else when {
                current.isDetachedFromReader -> {
                    State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        payload = current.payload,
                        transactionConfig = current.transactionConfig,
                    )
                }
                else -> throw UnexpectedActionForState(current, action)
            }
        }

        else -> current
    }

    /**
     * After the card is removed, the thank-you text is shown; other states ignore the action.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.ShowThankYouMessage
    ): ReaderState = when (current) {
        is State.CardIsRemoved -> {
            if (current.transaction.id != action.transactionId) current
            else State.ShowingThankYouMessage(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload,
                message = action.message
            )
        }

        else -> current
    }

    /**
     * A declined transaction either shows the canceled message or skips straight to the shown
     * state.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.ShowPaymentCanceledMessage
    ): ReaderState = when (current) {
        is State.TransactionDeclined -> {
            if (current.transaction.id != action.transactionId) current
            else when {
                // showFailureMessage is false when the cancel happened silently; the message is
                // then skipped.
                current.showFailureMessage -> State.ShowingPaymentCanceledMessage(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.reason,
                    message = action.message
                )
                else -> State.PaymentCanceledMessageShown(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.reason
                )
            }
        }
        else -> current
    }

    /**
     * SetReady is taken from Configured or WaitingForAmount. From Ready itself it throws while
     * connected.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetReady
    ): ReaderState = when (current) {
        is State.Configured -> {
            // Called only when leaving Configured, not when coming from WaitingForAmount.
            DatecsV2CrashHub.onReaderReady(peripheral.address)
            DatecsReader.State.SwitchingToReady(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                message = action.message
            )
        }

        is State.WaitingForAmount -> DatecsReader.State.SwitchingToReady(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        is DatecsReader.State.SwitchingToReady, is DatecsReader.State.SwitchingToWaitingForAmount -> current

        else -> throwIfConnected(current, action)
    }

    /**
     * Taken from Configured or Ready; while switching, repeats are kept.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetWaitingForAmount
    ): ReaderState = when (current) {
        is State.Configured -> DatecsReader.State.SwitchingToWaitingForAmount(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        is DatecsReader.State.Ready -> DatecsReader.State.SwitchingToWaitingForAmount(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        is DatecsReader.State.SwitchingToReady, is DatecsReader.State.SwitchingToWaitingForAmount -> current
        else -> throwIfConnected(current, action)
    }

    /**
     * An update can start only from Configured.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetUpdating
    ): ReaderState = when (current) {
        is State.Configured -> DatecsReader.State.SwitchingToUpdating(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        else -> throwIfConnected(current, action)
    }

    /**
     * Updating states only. UpdateStarted in Preparing moves to InProgress with empty results,
     * other statuses keep the state, and other updating states throw while connected.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateSetInProgress
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> {
                val status = current.stats.updateStatus
                when (status) {
                    is DatecsSoftwareUpdater.Status.Preparing -> {
                        val newStatus = DatecsSoftwareUpdater.Status.InProgress(
                            emptyList(),
                            action.commands,
                            action.context
                        )
                        DatecsReader.State.UpdateStarted(
                            info = current.info,
                            stats = current.stats.copy(updateStatus = newStatus),
                            configuration = current.configuration
                        )
                    }
                    else -> current
                }
            }
            else -> throwIfConnected(current, action)
        }
        else -> current
    }

    /**
     * UpdateStarted fails; other update states keep their state.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateSetFailed
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> DatecsReader.State.UpdateFailed(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                error = action.error
            )
            is UpdateReaderStates -> current
            else -> throwIfConnected(current, action)
        }

        else -> current
    }

    /**
     * A failed update starts again; Preparing rebuilds UpdateStarted with the same fields.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateRestart
    ): ReaderState = when (current) {
        is DatecsReader.State.UpdateStarted -> when (current.stats.updateStatus) {
            is DatecsSoftwareUpdater.Status.Preparing -> DatecsReader.State.UpdateStarted(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )
            else -> current
        }

        is DatecsReader.State.UpdateFailed -> DatecsReader.State.UpdateStarted(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration
        )

        else -> current
    }

    /**
     * Batching starts from UpdateStarted only.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateSetBatch
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> DatecsReader.State.UpdateBatch(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )
            else -> throwIfConnected(current, action)
        }
        else -> current
    }

    /**
     * Each update command moves UpdateBatch to UpdateBatching, whose entry sends it.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateRunCommand
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is DatecsReader.State.UpdateBatch -> DatecsReader.State.UpdateBatching(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                command = action.command
            )
            else -> throwIfConnected(current, action)
        }
        else -> current
    }

    /**
     * The reboot command is sent by the UpdateRebooting entry in mutate.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateSetRebooting
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is DatecsReader.State.UpdateBatch -> DatecsReader.State.UpdateRebooting(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                command = action.command
            )
            else -> throwIfConnected(current, action)
        }
        else -> current
    }

    /**
     * The fixed toString labels are what action() logs. Field contents such as byte arrays are not
     * printed, and transaction actions add only their id.
     */
    sealed class Action {

        object Connect : Action() {
            override fun toString() = "Connect"
        }

        object Connected : Action() {
            override fun toString() = "Connected"
        }

        /**
         * cnData becomes Sleeping's cnValue.
         */
        class AwaitingRx(val cnData: ByteArray) : Action() {
            override fun toString() = "AwaitingRx"
        }

        object WakeUp : Action() {
            override fun toString() = "WakeUp"
        }

        /**
         * data becomes AwaitingAwake's wake-up chain.
         */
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
         * Wraps commands that have no Action of their own; reduce sends them only in the state
         * they belong to.
         */
        class Request(val command: ReaderCommand) : Action() {
            override fun toString() = "Request"
        }

        /**
         * request is the command that was sent, or null for unsolicited events and for replies
         * pushed by the navigator.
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

        /**
         * The context is forwarded into the batch state.
         */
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
         * SetReady and SetWaitingForAmount keep the default
         * toString, so when printed they show the class name and an identity hash rather than a
         * fixed label.
         */
        class SetReady(
            val message: String
        ) : Action()

        class SetWaitingForAmount(val message: String) : Action()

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
         * command is a builder, turned into a frame with a sequence number in the reducer.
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

        object UpdateReconnect : Action() {
            override fun toString(): String = "UpdateReconnect"
        }

        object UpdateRebootTimeout : Action() {
            override fun toString(): String = "UpdateRebootTimeout"
        }

        /**
         * The payloads are optional; approvedPayload decides the detached handling when a command
         * is lost.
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
         * sendAbort defaults to false.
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

        /**
         * The whole command is kept; its transactionId is matched, and mutate sends it.
         */
        class ShowRemoveCardMessage(
            val command: RemoveCardCommand.ShowRemoveCardMessage
        ) : Action() {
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

        object StopTransaction : Action() {
            override fun toString(): String = "StopTransaction"
        }

        class SetUpdating(val message: String) : Action() {
            override fun toString(): String = "SetUpdating"
        }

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

    }

    /**
     * After applying an update, reconnecting is allowed only from UpdateApplying.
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
     * A reboot timeout disconnects; other states ignore it.
     */
    private fun reduce(current: ReaderState, timeout: Action.UpdateRebootTimeout) =
        when (current) {
            is UpdateReaderStates.Rebooting -> State.Disconnecting
            else -> current
        }

    /**
     * Continuing after a reader message returns to TransactionInitialized with the updated
     * transaction.
     */
    private fun reduce(current: ReaderState, transaction: Action.UpdateTransaction) =
        when (current) {
            is State.TransactionMessageFromReader -> with(current) {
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
