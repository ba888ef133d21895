/*
 * Runs one Datecs V1 card reader as a state machine over ReaderState. Callers reach it through
 * command, which maps each ReaderCommand to an Action, and transport events reach it through
 * transportObserver, also as Actions. action hands the current state and the Action to reduce,
 * whose overloads return the next state. The callback on _state passes each old and new pair to
 * mutate, which sends the reader commands or posts the follow-up actions that belong to entering
 * the new state. Every numbered command takes its number from one sequence counter, and batch
 * states match answers by that number.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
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
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CANCEL_GRATUITY
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CANCEL_TX
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CAPTURE_GRATUITY
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CARD_INSERTED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CARD_REMOVED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CARD_SWIPED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CHARGING_STARTED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CHARGING_STOPPED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_CTLS_CARD_READ
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_DEVICE_CVM_REQUIRED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_DEVICE_INFO
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_DISPLAY_TEXT
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_GET_CARD_STATUS
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_INIT_TX
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_ONLINE_AUTH_REQUIRED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_ONLINE_PIN_COMPLETED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_PIN_DIGIT_ENTERED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_PIN_ENTRY_CANCELED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_PIN_ENTRY_STARTED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_TRANSACTION_COMPLETED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_TRY_OTHER_CARD
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_TRY_OTHER_INTERFACE
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.GRATUITY_ERROR_CANCELED
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.GRATUITY_ERROR_TIMEOUT
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.STATUS_CANCEL_TX_DEVICE_IDLE
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.TEXT_ALIGNMENT_CENTER
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toGratuityAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.io.IOException
import java.util.UUID

/**
 * Shared log tag for every DatecsReaderV1 instance, built on first use; each instance calls get on
 * it with its peripheral address to make its own logger.
 */
internal val Log.Companion.DatecsReaderV1 by lazy { Log.get("DatecsReaderV1") }

/**
 * The Connect reducer only leaves ReaderState.Initial or Disconnected, so a reader built in any
 * other state ignores Connect; initialState is also the first old value that mutate sees.
 */
internal class DatecsReaderV1 internal constructor(
    private val peripheral: Peripheral,
    private val name: String,
    private val loop: EventsLoop,
    private val transport: ReaderV1Transport,
    initialState: DatecsReader.State,
) : DatecsReader {

    private val logger = Log.DatecsReaderV1.get(peripheral.address)

    /**
     * Holds the single current state. Every change goes through _state.update in action, and the
     * lambda passes each old and new pair to mutate, so the reducers send nothing except in the
     * Request case.
     */
    private val _state = MutableState.create<ReaderState>(initialState) { old, new -> mutate(old, new) }
    override val state: com.torlatro.sdk.commons.state.State<ReaderState> = _state
    /**
     * One counter numbers every command this reader sends, whether it is built by CommandBuilder,
     * by toCroneCommand in a reducer, or in doSend. Batch handlers compare response.sequence with
     * their request's number to tell answers apart from reader notifications.
     */
    private val sequence = SequenceNumberImpl()

    /**
     * Reduces inside _state.update and logs the old state, the new state and the action. The
     * Boolean is whatever update returns, and command passes it back to its caller; an exception
     * thrown by a reducer leaves through here.
     */
    private fun action(action: Action): Boolean = _state.update { state ->
        reduce(state, action).also {
            logger.d("State: $state -> $it. Action: $action")
        }
    }

    /**
     * Numbers the command with the next sequence value and writes it to the transport at once,
     * without any state change. reduce for Request and doSendIfInState use it.
     */
    private fun doSend(command: ReaderCommand) =
        transport.command(ReaderV1Transport.Command.Send(command.toCroneCommand(sequence.nextValue())))

    // Collect all incoming notifications.
    private val transportObserver = object : StateObserver<ReaderV1Transport.State> {
        // Runs on loop, the EventsLoop given when mutate adds this observer. Each transport state
        // becomes one Action, which is reduced at once. Received becomes a Response holding the
        // transport's command, which may be null, and the reader's answer. Transport states not
        // listed here are ignored.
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
                else -> Unit
            }
        }
    }

    /**
     * Only Disconnecting, Disconnected, AttachedToTransport and Connecting count as not connected.
     * Every other state, Initial and Unknown included, counts as connected, and throwIfConnected
     * throws in those states.
     */
    private fun isConnected(current: ReaderState) = when (current) {
        is DatecsReader.State.Disconnecting -> false
        is DatecsReader.State.Disconnected -> false
        is DatecsReader.State.AttachedToTransport -> false
        is DatecsReader.State.Connecting -> false
        else -> true
    }

    /**
     * Handles the answer to the gratuity capture command. In WaitingForGratuity, status 0 parses
     * the amount and reports Ok. Any other status leaves the amount at 0 and maps
     * GRATUITY_ERROR_CANCELED to Canceled, GRATUITY_ERROR_TIMEOUT to Timeout and anything else to
     * GeneralError. In CancelingGratuity the answer ends the transaction as TransactionDeclined,
     * with no config and with the reason stored when the cancel was asked for. Other states are
     * left unchanged.
     */
    private fun onCaptureGratuity(current: ReaderState, response: CroneCommand): ReaderState {
        return when (current) {
            is DatecsReader.State.WaitingForGratuity -> {
                val amount = if (response.status == 0x00) response.toGratuityAmount() else 0L
                val status = when (response.status) {
                    0x00 -> GratuityManager.GratuityStatus.Ok
                    GRATUITY_ERROR_CANCELED -> GratuityManager.GratuityStatus.Canceled
                    GRATUITY_ERROR_TIMEOUT -> GratuityManager.GratuityStatus.Timeout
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
     * Records an insert, swipe or contactless read by rebuilding the same state type with
     * stats.copy(state), carrying every other field over. Only the idle, waiting-for-amount and
     * early transaction states are listed. In any other state, such as PIN entry, the event is
     * dropped and the stats keep the old presence.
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
     * Thrown from reducers, so it leaves through action and through whoever called command or
     * transportObserver. The message names the command and the state it did not fit.
     */
    class UnexpectedResponseForState(state: ReaderState, command: CroneCommand) :
        AssertionError("Command $command is not expected in state $state")

    /**
     * Marks the card NotPresented in each state that keeps stats during idle, initialization, PIN
     * entry, reader messages and the remove-card screens, rebuilding the same type. The response
     * body is not read. Other states, WaitingCardStatus among them, keep their stats, so a removal
     * there is not recorded.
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
        // Accepts only a successful one-byte answer: byte 0x01 maps to CardInserted and any other
        // byte to NotPresented. A non-zero status or another payload size returns Disconnecting at
        // once, before the current state is looked at.
        val result = if (response.status == 0x00 && response.size == 1) when (response[0].toInt()) {
            0x01 -> CardPresenceState.CardInserted
            else -> CardPresenceState.NotPresented
        } else {
            return DatecsReader.State.Disconnecting
        }
        // The flow that asked decides the next state. The post-approval check gives
        // CardPresentStatus, and the stats fetch after configuration gives Configured. The check
        // before init gives TransactionInitializing, keeping any scheduled failure; entering that
        // state sends the stored init command. A late answer while Disconnecting is dropped, and
        // any other state throws UnexpectedResponseForState.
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
     * Charging events update only Ready and WaitingForAmount; in any other state the event is
     * dropped and the stats keep the previous flag.
     */
    private fun onChargeStateChanged(current: ReaderState, isCharging: Boolean) =
        when (current) {
            is DatecsReader.State.Ready -> DatecsReader.State.Ready(
                current.info,
                current.stats.copy(isCharging = isCharging),
                current.configuration,
            )
            is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
                current.info,
                current.stats.copy(isCharging = isCharging),
                current.configuration,
            )
            else -> current // not interested
        }

    /**
     * Appends the raw answer to the configuration results only when its sequence number matches
     * the request that the transport paired it with. A response without a request, such as a
     * reader notification, or with another number leaves the batch unchanged. Example: with a
     * request numbered 7, an answer numbered 7 grows results from 2 to 3 entries, while an answer
     * numbered 8 changes nothing.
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
     * On a successful event, an initialized transaction moves to TransactionMessageFromReader with
     * OnDeviceCVMRequired, keeping its descriptors and context. If a different message is showing,
     * it is replaced. If this same message is already showing, the state is kept, so repeated
     * events do not rebuild it. Failed statuses and other states are ignored.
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
     * Parses DEVICE_INFO. A failed status, or an answer without a serial or software version,
     * gives Invalid in any state. In Unknown, the first answer after connecting, it builds
     * CardReaderInfo as DatecsV1 with Unknown colour, the reader's name and the KSN size. In
     * FetchingBatteryStats only the battery state is taken, and the flow moves on to the card
     * presence check. Other states are left unchanged.
     */
    private fun onDeviceInfo(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0x00) return DatecsReader.State.Invalid
        val info = command.toDeviceInfo()
        if (info.serial == null || info.software == null) return DatecsReader.State.Invalid
        return when (current) {
            is DatecsReader.State.Unknown -> {
                // The fixed capability set is used only when the reader reports none.
                val capabilities = info.capabilities ?: ReaderCapabilities(true, true, true, false, false)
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
                current.stats.copy(batteryState = info.batteryState)
            )
            else -> current
        }
    }

    /**
     * Confirms the text that a screen state sent with DISPLAY_TEXT. With status 0, each state that
     * sent text moves to its next state with its data carried over; for example SwitchingToReady
     * becomes Ready and ShowingThankYouMessage becomes ThankYouMessageShown. States that sent no
     * text are left unchanged. Any non-zero status gives Disconnecting, whatever the current
     * state.
     */
    private fun onDisplayText(current: ReaderState, command: CroneCommand): ReaderState {
        return when (command.status) {
            0 -> when (current) {
                is State.ConfigurationStarting -> State.ConfigurationStarted(
                    info = current.info,
                    configurationContext = current.configurationContext
                )
                is State.ConfigurationFailing -> State.ConfigurationFailed(
                    info = current.info,
                    error = current.error
                )
                is State.SwitchingToReady -> State.Ready(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration
                )
                is State.SwitchingToWaitingForAmount -> State.WaitingForAmount(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration
                )
                is State.ShowingPaymentCanceledMessage -> State.PaymentCanceledMessageShown(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.reason
                )
                is State.DisplayApprovedMessage -> State.ShowingApprovedMessage(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload
                )
                is State.ShowingThankYouMessage -> State.ThankYouMessageShown(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload
                )
                is State.SwitchingToUpdating -> State.UpdateStarted(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration
                )
                is State.ShowingGratuityErrorMessage -> {
                    // A cancel that arrived while the error was on screen was stored in failure;
                    // once the text is confirmed, it declines the transaction without a config.
                    // Without a stored failure, the error counts as shown and a new gratuity
                    // request may follow.
                    val failure = current.failure
                    if (failure != null) State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = null,
                        reason = failure
                    ) else State.GratuityErrorMessageShown(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        requestType = current.requestType,
                        error = current.error
                    )
                }
                is State.ShowingWaitingForInstallmentMessage -> {
                    // Same pattern as the gratuity error: a stored failure declines the
                    // transaction once the text is confirmed. Otherwise the reader now waits for
                    // an installment choice among the stored options.
                    val failure = current.failure
                    if (failure == null) State.WaitingForInstallment(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        options = current.options
                    ) else State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = null,
                        reason = failure
                    )
                }
                is State.ShowingRemoveCardMessage -> State.RemoveCardMessageShown(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload
                )
                else -> current
            }
            else -> State.Disconnecting
        }
    }

    /**
     * Counts only answers whose number matches the request that the transport paired them with. In
     * FetchDescriptorsBatch each such answer is appended to results. In FetchDescriptorsCanceled
     * the first matching answer completes the cancel as TransactionDeclined with the stored
     * reason, so the cancel waits for the command in flight. Unmatched responses and other
     * descriptor states leave the state unchanged.
     */
    private fun onFetchDescriptorsResponse(current: ReaderState, command: CroneCommand?, response: CroneCommand): ReaderState {
        return if (command != null && command.sequence == response.sequence) when (current) {
            is State.FetchDescriptorsBatch -> State.FetchDescriptorsBatch(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                commands = current.commands,
                results = current.results + response.rawData()
            )
            is State.FetchDescriptorsCanceled -> State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = null,
                reason = current.reason
            )
            else -> current
        } else current
    }

    /**
     * Appends a matching answer to the update-descriptor results. Notifications and answers with
     * another number are dropped, and the state stays FetchUpdateDescriptorsBatch until
     * UpdateDescriptorsDone arrives.
     */
    private fun onFetchUpdateDescriptorsResponse(current: State.FetchUpdateDescriptorsBatch, command: CroneCommand?, response: CroneCommand): ReaderState {
        return if (command != null && command.sequence == response.sequence) State.FetchUpdateDescriptorsBatch(
            info = current.info,
            configuration = current.configuration,
            commands = current.commands,
            results = current.results + response.rawData(),
            context = current.context
        ) else current
    }

    /**
     * Valid only in TransactionInitializing; anywhere else it throws. A failed INIT_TX gives
     * TransactionInitializationFailed, which InitTransactionFailed then declines. On success, a
     * cancel stored while initializing is applied now: scheduledFailure gives TransactionCanceling
     * with no failure message, and entering that state sends CANCEL_TX. Without a stored cancel,
     * the transaction becomes TransactionInitialized.
     */
    private fun onInitTransaction(current: ReaderState, command: CroneCommand): ReaderState {
        return if (current is State.TransactionInitializing) if (command.status != 0) {
            State.TransactionInitializationFailed(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction
            )
        } else if (current.scheduledFailure != null) State.TransactionCanceling(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            reason = current.scheduledFailure,
            showFailureMessage = false
        ) else State.TransactionInitialized(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            descriptors = current.descriptors,
            context = current.context
        ) else throw UnexpectedResponseForState(current, command)
    }

    /**
     * The reader asks for online authorization. From the initialized, message, PIN entry or
     * reader-canceled PIN states, the transaction becomes TransactionConfirmedByReader. The CVM
     * and payment method are read from the response, and its raw bytes become the first entry of
     * response. An invalid message or a non-zero status disconnects; a state not listed throws.
     */
    private fun onOnlineAuthRequired(current: ReaderState, response: CroneCommand): ReaderState {
        return if (response.isValid && response.status == 0) when (current) {
            is State.TransactionInitialized -> State.TransactionConfirmedByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(
                    cvm = response.toCvm()
                ),
                descriptors = current.descriptors,
                paymentMethod = response.toPaymentMethod(),
                response = listOf(response.rawData()),
                context = current.context
            )
            is State.TransactionMessageFromReader -> State.TransactionConfirmedByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(
                    cvm = response.toCvm()
                ),
                descriptors = current.descriptors,
                paymentMethod = response.toPaymentMethod(),
                response = listOf(response.rawData()),
                context = current.context
            )
            is State.PinEntrance -> State.TransactionConfirmedByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(
                    cvm = response.toCvm()
                ),
                descriptors = current.descriptors,
                paymentMethod = response.toPaymentMethod(),
                response = listOf(response.rawData()),
                context = current.context
            )
            is State.PinEntranceCanceledByReader -> State.TransactionConfirmedByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(
                    cvm = response.toCvm()
                ),
                descriptors = current.descriptors,
                paymentMethod = response.toPaymentMethod(),
                response = listOf(response.rawData()),
                context = current.context
            )
            is State.TransactionCanceling -> {
                current.transaction.mutate(
                    cvm = response.toCvm()
                )
                current
            }
            else -> throw UnexpectedResponseForState(current, response)
        } else State.Disconnecting
    }

    /**
     * With no command in flight, any response during an auth batch is a reader event. It is
     * appended to events whatever its number, and the state becomes TransactionAuthBatchStandby;
     * the request is not read. The stored events are replayed as plain responses once the batch
     * ends or goes on hold.
     */
    private fun onOnlineAuthResponse(current: State.TransactionAuthBatch, command: CroneCommand?, response: CroneCommand): ReaderState = State.TransactionAuthBatchStandby(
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
     * When online PIN is done, authorization is required again, with the raw completion as its
     * response. If the reader had canceled the PIN, isTxStopped is set, and a later authorizer
     * failure then declines without sending CANCEL_TX. During validation the event is ignored;
     * other states throw.
     */
    private fun onOnlinePinCompleted(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is State.OnlinePinEntrance -> State.TransactionAuthRequired(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            response = listOf(response.rawData())
        )
        is State.OnlinePinEntranceCanceledByReader -> State.TransactionAuthRequired(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            response = listOf(response.rawData()),
            isTxStopped = true
        )
        is State.TransactionValidating,
        is State.TransactionValidated,
        -> current
        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * Accepts a one-byte payload with status 0 and stores that byte's value as digits in the
     * current PIN state, keeping its type. This includes the app-canceled variants while their
     * cancel is pending. Any other payload or status disconnects, and a valid digit outside the
     * PIN states throws.
     */
    private fun onPinDigitEntered(current: ReaderState, command: CroneCommand): ReaderState {
        return if (command.status == 0 && command.size == 1) {
            val digit = command.get(0).toInt()

            when (current) {
                is State.PinEntrance -> State.PinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = digit,
                    descriptors = current.descriptors,
                    context = current.context
                )
                is State.OnlinePinEntrance -> State.OnlinePinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = digit,
                    transactionConfig = current.transactionConfig
                )
                is State.PinEntranceCanceledByApp -> State.PinEntranceCanceledByApp(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = digit,
                    descriptors = current.descriptors,
                    context = current.context
                )
                is State.OnlinePinEntranceCanceledByApp -> State.OnlinePinEntranceCanceledByApp(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = digit,
                    transactionConfig = current.transactionConfig
                )
                else -> throw UnexpectedResponseForState(current, command)
            }
        } else State.Disconnecting
    }

    /**
     * The reader canceled PIN entry: PinEntrance and OnlinePinEntrance move to their
     * CanceledByReader variants with the digits kept. An app-side cancel already under way, or any
     * other state, is left unchanged. A non-zero status disconnects.
     */
    private fun onPinEntranceCanceled(current: ReaderState, command: CroneCommand): ReaderState {
        return if (command.status == 0) when (current) {
            is State.PinEntrance -> State.PinEntranceCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                descriptors = current.descriptors,
                context = current.context
            )
            is State.OnlinePinEntrance -> State.OnlinePinEntranceCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                transactionConfig = current.transactionConfig
            )
            is State.PinEntranceCanceledByApp -> current
            else -> current
        } else State.Disconnecting
    }

    /**
     * Starts offline PIN entry with digits 0 from an initialized or message state, or restarts it
     * from PinEntrance. After an auth batch it starts online PIN entry instead and keeps the
     * transaction config. A non-zero status disconnects; other states throw.
     */
    private fun onPinEntranceStarted(current: ReaderState, command: CroneCommand): ReaderState = if (command.status == 0) when (current) {
        is State.TransactionInitialized -> State.PinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = 0,
            descriptors = current.descriptors,
            context = current.context
        )
        is State.TransactionMessageFromReader -> State.PinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = 0,
            descriptors = current.descriptors,
            context = current.context
        )
        is State.TransactionAuthBatchDone -> State.OnlinePinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = 0,
            transactionConfig = current.transactionConfig
        )
        is State.PinEntrance -> State.PinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = 0,
            descriptors = current.descriptors,
            context = current.context
        )
        else -> throw UnexpectedResponseForState(current, command)
    } else State.Disconnecting

    /**
     * Handles the answer to CANCEL_TX. After an app-side PIN cancel, it returns to the PIN state
     * with the digits kept. The reader's completion event later ends that state as
     * TransactionCanceledByReader or, for online PIN, starts validation. In TransactionCanceling,
     * STATUS_CANCEL_TX_DEVICE_IDLE declines at once. Any other status gives TransactionCanceled,
     * which replays a stored completeEvent or waits for one. TransactionCanceledByReader ignores
     * the answer; other states throw.
     */
    private fun onTransactionCanceled(current: ReaderState, command: CroneCommand): ReaderState = when (current) {
        is State.PinEntranceCanceledByApp -> State.PinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = current.digits,
            descriptors = current.descriptors,
            context = current.context
        )
        is State.OnlinePinEntranceCanceledByApp -> State.OnlinePinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = current.digits,
            transactionConfig = current.transactionConfig
        )
        is State.TransactionCanceledByReader -> current
        is State.TransactionCanceling -> if (command.status == STATUS_CANCEL_TX_DEVICE_IDLE) {
            State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                reason = current.reason,
                showFailureMessage = current.showFailureMessage
            )
        } else State.TransactionCanceled(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            reason = current.reason,
            showFailureMessage = current.showFailureMessage,
            transactionConfig = current.transactionConfig
        )
        else -> throw UnexpectedResponseForState(current, command)
    }

    /**
     * The JVM name keeps this extension apart from the two-argument throwIfConnected below. Once
     * the receiver is compiled as the first parameter, both functions would otherwise have the
     * same JVM signature.
     */
    @JvmName("throwIfConnectedState")
    private fun ReaderState.throwIfConnected(action: Action) = throwIfConnected(this, action)

    /**
     * Fallback for actions that do not fit the current state. While connected, it throws
     * UnexpectedActionForState out of action and command. While not connected, it returns the
     * state unchanged, so actions that arrive after a drop are ignored.
     */
    private fun throwIfConnected(current: ReaderState, action: Action) = when (isConnected(current)) {
        true -> throw UnexpectedActionForState(current, action)
        false -> current
    }

    /**
     * Queues the action on loop instead of reducing it now. mutate uses this so that each
     * follow-up action becomes its own transition after the current update, not one nested inside
     * it.
     */
    private fun post(action: Action) = loop.post {
        action(action)
    }

    /**
     * Batch states claim responses by state before the command code is read. The configuration,
     * update-descriptor, descriptor, auth and update batches send every response, valid or not, to
     * their batch handler. In other states an invalid response disconnects, and a valid one is
     * dispatched by its command code.
     */
    private fun reduce(current: ReaderState, response: Action.Response) = when (current) {
            is DatecsReader.State.ConfigurationBatch -> onConfigurationResponse(current, response.request, response.response)
            is DatecsReader.State.FetchUpdateDescriptorsBatch -> onFetchUpdateDescriptorsResponse(current, response.request, response.response)
            is DatecsDescriptorsFetcherStates -> onFetchDescriptorsResponse(current, response.request, response.response)
            is DatecsReader.State.TransactionAuthBatch -> onOnlineAuthResponse(current, response.request, response.response)
            is DatecsReader.State.TransactionAuthBatchStandby -> onOnlineAuthResponse(current, response.request, response.response)
            is DatecsReader.State.TransactionAuthBatchWaiting -> onOnlineAuthResponse(current, response.request, response.response)
            is DatecsReader.State.UpdateBatching -> onUpdateBatchResponse(current, response.request, response.response)
            else -> when (response.response.isValid) {
                true -> when (response.response.command) {
                    // DEVICE_INFO serves both the first identification in Unknown and the battery
                    // refresh in FetchingBatteryStats.
                    COMMAND_DEVICE_INFO -> onDeviceInfo(current, response.response)
                    COMMAND_GET_CARD_STATUS -> onCardStatus(current, response.response)
                    COMMAND_INIT_TX -> onInitTransaction(current, response.response)
                    COMMAND_CANCEL_TX -> onTransactionCanceled(current, response.response)
                    COMMAND_CAPTURE_GRATUITY -> onCaptureGratuity(current, response.response)
                    COMMAND_ONLINE_AUTH_REQUIRED -> onOnlineAuthRequired(current, response.response)
                    COMMAND_TRANSACTION_COMPLETED -> onTransactionCompleted(current, response.response)
                    COMMAND_ONLINE_PIN_COMPLETED -> onOnlinePinCompleted(current, response.response)
                    COMMAND_PIN_ENTRY_STARTED -> onPinEntranceStarted(current, response.response)
                    COMMAND_PIN_ENTRY_CANCELED -> onPinEntranceCanceled(current, response.response)
                    COMMAND_PIN_DIGIT_ENTERED -> onPinDigitEntered(current, response.response)
                    COMMAND_DISPLAY_TEXT -> onDisplayText(current, response.response)
                    // Insert, swipe and contactless read all use onCardPresented and differ only
                    // in the presence value recorded.
                    COMMAND_CARD_INSERTED -> onCardPresented(current, CardPresenceState.CardInserted)
                    COMMAND_CARD_REMOVED -> onCardRemoved(current, response.response)
                    COMMAND_CARD_SWIPED -> onCardPresented(current, CardPresenceState.CardSwiped)
                    COMMAND_CTLS_CARD_READ -> onCardPresented(current, CardPresenceState.CtlsCardRead)
                    COMMAND_DEVICE_CVM_REQUIRED -> onDeviceCvmRequired(current, response.response)
                    COMMAND_TRY_OTHER_CARD -> onTryOtherCard(current, response.response)
                    COMMAND_TRY_OTHER_INTERFACE -> onTryOtherInterface(current, response.response)
                    // Charging events pass only the new flag; the response body is not read.
                    COMMAND_CHARGING_STARTED -> onChargeStateChanged(current, true)
                    COMMAND_CHARGING_STOPPED -> onChargeStateChanged(current, false)
                    else -> current.also {
                        // An unknown command code keeps the state and is only logged.
                        logger.d("Unknown command: ${response.response}")
                    }
                }
                // Outside the batch states, an invalid response drops the connection.
                false -> DatecsReader.State.Disconnecting.also {
                    logger.d("Not valid command received: ${response.response}")
                }
            }
        }

    /**
     * Handles TRANSACTION_COMPLETED, whose meaning depends on the stage. Before online
     * authorization, the reader has ended the transaction itself: the transaction is marked
     * canceled and becomes TransactionCanceledByReader, with payment method and raw bytes, to wait
     * for RequestValidation. After online PIN or an auth batch, the event starts validation. While
     * canceling, it is stored as completeEvent. On-hold fast contactless states are released,
     * later states ignore it, and unlisted states throw.
     */
    private fun onTransactionCompleted(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionCanceledByReader(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction.markCanceled(),
            descriptors = current.descriptors,
            payment = response.toPaymentMethod(method = PaymentMethod.Chip),
            payload = listOf(response.rawData()),
            context = current.context,
        )
        is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionCanceledByReader(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction.markCanceled(),
            descriptors = current.descriptors,
            payment = response.toPaymentMethod(method = PaymentMethod.Chip),
            payload = listOf(response.rawData()),
            context = current.context,
        )
        is DatecsReader.State.PinEntrance -> DatecsReader.State.TransactionCanceledByReader(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction.markCanceled(),
            descriptors = current.descriptors,
            payment = response.toPaymentMethod(),
            payload = listOf(response.rawData()),
            context = current.context,
        )
        is DatecsReader.State.PinEntranceCanceledByReader -> DatecsReader.State.TransactionCanceledByReader(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction.markCanceled(),
            descriptors = current.descriptors,
            payment = response.toPaymentMethod(),
            payload = listOf(response.rawData()),
            context = current.context,
        )
        is DatecsReader.State.PinEntranceCanceledByApp -> DatecsReader.State.TransactionCanceledByReader(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction.markCanceled(),
            descriptors = current.descriptors,
            payment = response.toPaymentMethod(),
            payload = listOf(response.rawData()),
            context = current.context,
        )
        is DatecsReader.State.Disconnecting -> current
        is DatecsReader.State.TransactionConfirmedByReader -> DatecsReader.State.TransactionCanceledByReader(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction.markCanceled(),
            descriptors = current.descriptors,
            payment = response.toPaymentMethod(),
            payload = listOf(response.rawData()),
            context = current.context,
        )
        is DatecsReader.State.ConfigurationStarting, is DatecsReader.State.Unknown -> {
            // During configuration start or before device info, this event drops the connection.
            DatecsReader.State.Disconnecting
        }
        is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionCanceledByReader(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction.markCanceled(),
            descriptors = current.descriptors,
            payment = response.toPaymentMethod(),
            payload = listOf(response.rawData()),
            context = current.context,
        )
        is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.TransactionValidating(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            response = listOf(response.rawData()),
            isDetachedFromReader = false,
        )
        is DatecsReader.State.OnlinePinEntranceCanceledByReader -> DatecsReader.State.TransactionValidating(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction.markCanceled(),
            transactionConfig = current.transactionConfig,
            response = listOf(response.rawData()),
            isDetachedFromReader = false,
        )
        is DatecsReader.State.TransactionAuthBatchDone -> DatecsReader.State.TransactionValidating(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            response = listOf(response.rawData()),
            isDetachedFromReader = false,
        )
        is DatecsReader.State.TransactionCanceling -> DatecsReader.State.TransactionCanceling(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            reason = current.reason,
            showFailureMessage = current.showFailureMessage,
            completeEvent = response,
            transactionConfig = current.transactionConfig,
        )
        is DatecsReader.State.TransactionCanceled -> DatecsReader.State.TransactionDeclined(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            reason = current.reason,
            showFailureMessage = current.showFailureMessage,
        )
        is DatecsReader.State.TransactionValidating,
        is DatecsReader.State.TransactionValidated,
        is DatecsReader.State.TransactionAuthFastContactlessRequestSent,
        is DatecsReader.State.TransactionAuthFastContactlessApproved,
        is DatecsReader.State.TransactionApproved,
        is DatecsReader.State.DisplayApprovedMessage,
        is DatecsReader.State.SignatureCollecting,
        is DatecsReader.State.SignatureCollected -> current
        is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> DatecsReader.State.TransactionAuthFastContactlessApproved(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            approvedPayload = current.approvedPayload,
            isDetachedFromReader = current.isDetachedFromReader,
        )
        is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold -> DatecsReader.State.TransactionAuthFastContactlessDeclined(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            declinedPayload = current.declinedPayload,
            isDetachedFromReader = current.isDetachedFromReader,
        )
        is DatecsReader.State.TransactionAuthRequired -> when {
            // With auth still required, a successful completion throws. A failed one gives
            // TransactionAuthCanceled with the event kept, and the next TransactionAuthorizerBatch
            // then starts validation from that event's bytes.
            response.status == 0 -> throw UnexpectedResponseForState(
                current,
                response,
            )
            else -> DatecsReader.State.TransactionAuthCanceled(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.markCanceled(),
                transactionConfig = current.transactionConfig,
                event = response,
            )
        }
        is DatecsReader.State.AttachedToTransport -> current
        else -> throw UnexpectedResponseForState(
            current,
            response,
        )
    }

    /**
     * On success, only an initialized transaction switches to the UseAnotherCard message. A
     * message that is already showing stays, unlike in onTryOtherInterface, which replaces it.
     */
    private fun onTryOtherCard(current: ReaderState, command: CroneCommand) = when {
        command.status != 0 -> current
        else -> when (current) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                message = TransactionPaymentMessagesManager.MessageType.UseAnotherCard,
                descriptors = current.descriptors,
                context = current.context,
            )
            else -> current
        }
    }

    /**
     * On success, InsertCard is shown from an initialized transaction or replaces the message
     * currently showing; failed statuses and other states are ignored.
     */
    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand) = when {
        command.status != 0 -> current
        else -> when (current) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                message = TransactionPaymentMessagesManager.MessageType.InsertCard,
                descriptors = current.descriptors,
                context = current.context,
            )
            is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                message = TransactionPaymentMessagesManager.MessageType.InsertCard,
                descriptors = current.descriptors,
                context = current.context,
            )
            else -> current
        }
    }

    /**
     * Takes the answer to the update command in flight, matched by number, and appends it to the
     * InProgress results. This ends the step: the state goes back to UpdateBatch for the next
     * command or, when StartTransaction arrived during the step, to TransactionStarted with the
     * updated stats. Unmatched responses are dropped, and an update status other than InProgress
     * throws.
     */
    private fun onUpdateBatchResponse(current: DatecsReader.State.UpdateBatching, command: CroneCommand?, response: CroneCommand) =
        when {
            command == null || command.sequence != response.sequence -> current
            else -> when (val updateStatus = current.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.InProgress -> DatecsSoftwareUpdater.Status.InProgress(
                    updateStatus.results + response.rawData(),
                    updateStatus.commands,
                    updateStatus.context,
                ).let { statusInProgress ->
                    current.stats.copy(
                        updateStatus = statusInProgress,
                    ).let { updatedStats ->
                        when (current.transaction) {
                            // transaction is set here only when StartTransaction was reduced while
                            // batching.
                            null -> DatecsReader.State.UpdateBatch(
                                info = current.info,
                                stats = updatedStats,
                                configuration = current.configuration,
                            )
                            else -> DatecsReader.State.TransactionStarted(
                                info = current.info,
                                stats = updatedStats,
                                configuration = current.configuration,
                                transaction = current.transaction,
                            )
                        }
                    }
                }
                else -> throw AssertionError("Not expected update state [$updateStatus] for current state [$current]")
            }
        }
    
    // Dispatches incoming reader commands to the matching Action and runs it.
    override fun command(command: ReaderCommand): Boolean {
        logger.d("Command: ${command::class.java.simpleName}")
        
        // Each branch copies the command's fields into one Action and returns what action returns.
        // Commands not listed fall through to Request, whose reducer may send them raw and never
        // changes the state.
        return when (command) {
            is ManagerReaderCommand.Connect -> action(Connect)
            is ManagerReaderCommand.Disconnect -> action(Disconnect)
            
            is ReaderConfigurator.Command.SetNotConfigured -> action(SetNotConfiguredState)
            is ReaderConfigurator.Command.Start -> action(ConfigurationStart(command.message, command.context))
            is ReaderConfigurator.Command.Batch -> action(Action.ConfigurationBatch(command.commands, command.context))
            is ReaderConfigurator.Command.BatchResult -> action(ConfigurationBatchResult(command.results, command.context))
            is ReaderConfigurator.Command.FinishCommunication -> action(
                FinishConfigurationCommand(
                    command.namedCommands,
                    command.softwareUpdate,
                    command.pinByPassSupport,
                )
            )
            is ReaderConfigurator.Command.SetDone -> action(ConfigurationDone(command.configuration))
            is ReaderConfigurator.Command.SetFailed -> action(Action.ConfigurationFailed(command.error, command.message))
            
            is DatecsUpdateDescriptorsFetcher.Command.Batch -> action(UpdateDescriptorsBatch(command.context, command.commands))
            is DatecsUpdateDescriptorsFetcher.Command.Done -> action(UpdateDescriptorsDone(command.status))
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> action(UpdateDescriptorsFailed(command.error, command.message))
            
            is TransactionReaderCommands.Start -> action(StartTransaction(command.transaction))
            is TransactionReaderCommands.Approved -> action(Action.TransactionApproved(command.id, command.payload))
            
            is DatecsDescriptorsFetcherCommands.SetBatch -> action(DescriptorFetcherBatch(command.commands))
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> action(SetHasDescriptors(command.descriptors))
            is DatecsDescriptorsFetcherCommands.Failed -> action(DescriptorFetcherFailed(command.reason))
            
            is GratuityManager.Command.RequestGratuity -> action(
                RequestGratuity(
                    command.transaction,
                    command.requestType,
                    command.maxPercentage,
                    command.allowCents,
                    command.command,
                )
            )
            is GratuityManager.Command.SetGratuityValue -> action(SetGratuityValue(command.transaction))
            is GratuityManager.Command.ShowErrorMessage -> action(
                ShowGratuityErrorMessage(
                    command.transactionId,
                    command.message,
                    command.error,
                )
            )
            is GratuityManager.Command.CancelGratuity -> action(CancelGratuity(command.transactionId, command.reason))
            is GratuityManager.Command.Failed -> action(FailGratuity(command.transactionId, command.reason))
            
            is InstallmentManager.Command.WaitForInstallment -> action(
                WaitForInstallment(
                    command.id,
                    command.options,
                    command.message,
                )
            )
            is InstallmentManager.Command.SelectInstallment -> action(
                SelectInstallment(
                    command.id,
                    command.option,
                )
            )
            is InstallmentManager.Command.SetFinalAmount -> action(SetFinalAmount(command.transaction))
            is InstallmentManager.Command.Failed -> action(FailInstallment(command.transactionId, command.reason))
            
            is DatecsTransactionsInitializer.Command.RunCommand ->
                action(InitTransaction(command.command, command.context))
            is DatecsTransactionsInitializer.Command.RequestAuth -> action(
                RequestAuth(
                    command.transactionId,
                    command.config,
                    command.response,
                )
            )
            is DatecsTransactionsInitializer.Command.RequestValidation -> action(
                RequestValidation(
                    command.transactionId,
                    command.config,
                    command.response,
                )
            )
            is DatecsTransactionsInitializer.Command.Failed -> action(InitTransactionFailed(command.reason))
            
            is TransactionAuthorizerReaderCommand.Failed -> action(
                TransactionAuthorizerFailed(
                    command.id,
                    command.reason,
                    command.sendAbort,
                )
            )
            is TransactionAuthorizerReaderCommand.Batch -> action(
                TransactionAuthorizerBatch(
                    command.id,
                    command.commands,
                    command.transactionConfig,
                    command.approvedPayload,
                    command.declinedPayload,
                )
            )
            is TransactionAuthorizerReaderCommand.RunCommand ->
                action(TransactionAuthorizerRunCommand(command.id, command.command))
            is TransactionAuthorizerReaderCommand.BatchDone -> action(TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessRequest -> action(TransactionAuthorizerFastContactLessRequest(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold -> action(
                TransactionAuthorizerFastContactlessApproveOnHold(
                    command.id,
                    command.approvedPayload,
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold -> action(
                TransactionAuthorizerFastContactlessDeclinedOnHold(
                    command.transaction.id,
                    command.declinedPayload,
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessAbort -> action(
                TransactionAuthorizerFastContactlessAbort(
                    command.id,
                    command.failureReason,
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader -> action(
                TransactionAuthorizerFcCompletedDetachedFromReader(
                    command.id,
                    command.approvedPayload,
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessRestart -> action(
                TransactionAuthorizerFastContactlessRestart(
                    command.transaction,
                    command.failureReason,
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessFailed -> action(TransactionAuthorizerFastContactlessFailed(command.id, command.reason))
            
            is TransactionValidatorStateReaderCommand.SetValidated -> action(SetTransactionValidated(command.id, command.payload))
            is TransactionValidatorStateReaderCommand.Failed -> action(
                SetValidationFailed(
                    command.id,
                    command.reason,
                )
            )
            is TransactionValidatorStateReaderCommand.Restart -> action(
                TransactionValidationRestart(
                    command.transaction,
                    command.failureReason,
                )
            )
            
            is RemoveCardCommand.GetCardStatus -> action(DatecsReaderV1.Action.GetCardStatus(command.transactionId))
            is RemoveCardCommand.ShowRemoveCardMessage -> action(DatecsReaderV1.Action.ShowRemoveCardMessage(command))
            is RemoveCardCommand.SetCardIsRemoved -> action(DatecsReaderV1.Action.RemoveCard(command.transactionId))
            
            is TransactionReaderCommands.RequireSignature -> action(
                TransactionRequireSignature(
                    command.id,
                    command.message,
                    command.merchantInfo,
                    command.payload,
                )
            )
            is TransactionReaderCommands.SignatureCollected -> action(
                TransactionSignatureCollected(
                    command.id,
                    command.signature,
                )
            )
            is TransactionSignatureCollectorReaderCommand.Failed -> action(
                TransactionSignatureFailed(
                    command.transactionId,
                    command.reason,
                )
            )
            
            is TransactionApprovedMessageCommand.ShowApprovedMessage -> action(
                ShowApprovedMessage(command.transactionId, command.message)
            )
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> action(
                SetApprovedMessageShown(
                    command.transactionId,
                )
            )
            
            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> action(
                ShowPaymentCanceledMessage(
                    command.transactionId,
                    command.message,
                )
            )
            
            is ThankYouMessageCommand.ShowThankYouMessage -> action(
                ShowThankYouMessage(
                    command.transactionId,
                    command.message,
                )
            )
            
            is TransactionReaderCommands.Complete -> action(CompleteTransaction(command.id))
            is TransactionReaderCommands.Cancel -> action(CancelTransaction(command.id, command.reason))
            
            //Manager
            is ManagerReaderCommand.SetReadyState -> action(SetReady(command.message))
            is ManagerReaderCommand.SetWaitingAmount -> action(SetWaitingForAmount(command.message))
            is ManagerReaderCommand.StopTransaction -> action(StopTransaction)
            is ManagerReaderCommand.SetUpdating -> action(SetUpdating(command.message))
            
            //Update
            is DatecsSoftwareUpdater.Command.SetFailed -> action(UpdateSetFailed(command.error))
            is DatecsSoftwareUpdater.Command.SetBatch -> action(DatecsReaderV1.Action.UpdateSetBatch)
            is DatecsSoftwareUpdater.Command.SetInProgress -> action(
                UpdateSetInProgress(command.commands, command.context)
            )
            is DatecsSoftwareUpdater.Command.RunCommand -> action(UpdateRunCommand(command.command))
            is DatecsSoftwareUpdater.Command.SetRebooting -> action(UpdateSetRebooting(command.command))
            is DatecsSoftwareUpdater.Command.Restart -> action(UpdateRestart)
            is DatecsSoftwareUpdater.Command.Reconnect -> action(UpdateReconnect)
            is DatecsSoftwareUpdater.Command.RebootTimeout -> action(UpdateRebootTimeout)
            
            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> action(UpdateTransaction(command.transaction))
            
            is TransactionReaderCommands.RequestAccessibilityMode,
            is TransactionReaderCommands.ConfigureAccessibilityMode,
            is TransactionReaderCommands.CancelAccessibilityModeConfiguration,
            -> {
                // Accessibility-mode commands are refused by throwing, whatever the state.
                throw AssertionError("Not supported by external readers")
            }
            
            else -> action(Request(command)).not()
        }
    }
    /**
     * State machine for [DatecsReader.State] with [Action] as input
     */

    // Sends the reader commands and posts the actions that belong to entering the new state
    internal fun mutate(
        old: ReaderState,
        state: ReaderState,
    ) {
        // Only the first matching branch runs, so each new state triggers at most one side effect.
        // Branches that check old act only when the state type is newly entered. Reducers that
        // rebuild the same type, for example to store a scheduled failure or a new digit,
        // therefore send nothing again. Branches without that check act every time mutate is
        // called with that type.
        when {
            state is AttachedToTransport -> {
                // A second attach from AttachedToTransport throws. This branch is where
                // transportObserver is added, and Disconnected or Invalid removes it.
                if (old is AttachedToTransport) throw AssertionError("The state transition is not allowed")
                // From here on, transport states arrive as Actions on loop. A
                // TransportDisconnected while attached moves to Connecting, and the branch below
                // then sends Connect.
                transport.state.addObserver(transportObserver, loop)
            }
            state is UpdateReconnecting || state is Connecting -> {
                // Connect is sent when the state comes from AttachedToTransport, on the first
                // connect, or from UpdateApplying, when reconnecting after the update reboot. Any
                // other path into these states throws.
                if (old is AttachedToTransport || old is UpdateApplying) {
                    transport.command(ReaderV1Transport.Command.Connect(name, peripheral))
                } else throw AssertionError("The state transition is not allowed")
            }
            // Asks for device info again; onDeviceInfo takes only the battery state from the
            // answer and moves on.
            state is FetchingBatteryStats -> {
                transport.command(
                    ReaderV1Transport.Command.Send(
                        ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue()),
                    ),
                )
            }
            // The card status answer turns FetchingCardPresenceStats into Configured in
            // onCardStatus.
            state is FetchingCardPresenceStats -> {
                transport.command(
                    ReaderV1Transport.Command.Send(
                        command =
                            CommandBuilder(
                                sequence = sequence.nextValue(),
                                command = COMMAND_GET_CARD_STATUS,
                            ).build(),
                    ),
                )
            }
            state is SwitchingToReady -> {
                // Shows the ready text; the DISPLAY_TEXT answer completes the switch in
                // onDisplayText. SetReady while already switching keeps the state, and this check
                // stops a second send.
                if (old !is SwitchingToReady) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = COMMAND_DISPLAY_TEXT,
                                ).data(buildDisplayTextPayload(state.message, alignment = TEXT_ALIGNMENT_CENTER))
                                    .build(),
                        ),
                    )
                }
            }

            state is SwitchingToWaitingForAmount -> {
                // Same as SwitchingToReady, for the waiting-for-amount text.
                if (old !is SwitchingToWaitingForAmount) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = COMMAND_DISPLAY_TEXT,
                                ).data(buildDisplayTextPayload(state.message, alignment = TEXT_ALIGNMENT_CENTER))
                                    .build(),
                        ),
                    )
                }
            }

            state is TransactionFetchingCardState -> {
                // Checks card presence before the init command; the answer gives
                // TransactionInitializing, which sends that command. A cancel during the check
                // rebuilds this state with scheduledFailure set, and this guard stops the check
                // from being sent twice.
                if (old !is TransactionFetchingCardState) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = COMMAND_GET_CARD_STATUS,
                                ).build(),
                        ),
                    )
                }
            }

            // Shows the configuration text; the answer gives ConfigurationStarted, after which
            // batches may start.
            state is ConfigurationStarting -> {
                transport.command(
                    ReaderV1Transport.Command.Send(
                        command =
                            CommandBuilder(
                                sequence = sequence.nextValue(),
                                command = COMMAND_DISPLAY_TEXT,
                            ).data(buildDisplayTextPayload(state.message, alignment = TEXT_ALIGNMENT_CENTER))
                                .build(),
                    ),
                )
            }

            // Shows the failure text; the answer gives ConfigurationFailed, from which
            // SetNotConfiguredState resets the reader.
            state is ConfigurationFailing -> {
                transport.command(
                    ReaderV1Transport.Command.Send(
                        command =
                            CommandBuilder(
                                sequence = sequence.nextValue(),
                                command = COMMAND_DISPLAY_TEXT,
                            ).data(buildDisplayTextPayload(state.message, alignment = TEXT_ALIGNMENT_CENTER))
                                .build(),
                    ),
                )
            }

            // Shows the signature prompt text. onDisplayText does not list SignatureCollecting, so
            // the answer leaves the state, which changes only on a collected signature, a failure
            // or a cancel.
            state is SignatureCollecting -> {
                transport.command(
                    ReaderV1Transport.Command.Send(
                        command =
                            CommandBuilder(
                                sequence = sequence.nextValue(),
                                command = COMMAND_DISPLAY_TEXT,
                            ).data(buildDisplayTextPayload(state.message, alignment = TEXT_ALIGNMENT_CENTER))
                                .build(),
                    ),
                )
            }

            state is WaitingForGratuity -> {
                if (old !is WaitingForGratuity) {
                    (state.command ?: throw AssertionError("In app tipping not implemented for reader")).also {
                        transport.command(ReaderV1Transport.Command.Send(it, false))
                    }
                }
            }

            state is CancelingGratuity -> {
                // Asks the reader to stop the gratuity prompt; the CAPTURE_GRATUITY answer then
                // declines the transaction in onCaptureGratuity.
                if (old !is CancelingGratuity) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = COMMAND_CANCEL_GRATUITY,
                                ).build(),
                        ),
                    )
                }
            }

            state is ShowingGratuityErrorMessage -> {
                // Sent once per entry. A cancel during display rebuilds this state with failure
                // set, and the guard stops a resend.
                if (old !is ShowingGratuityErrorMessage) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = COMMAND_DISPLAY_TEXT,
                                ).data(buildDisplayTextPayload(state.message, alignment = TEXT_ALIGNMENT_CENTER))
                                    .build(),
                        ),
                    )
                }
            }

            state is ShowingWaitingForInstallmentMessage -> {
                // Same as the gratuity error text: a cancel rebuilds the state with failure set
                // and does not resend.
                if (old !is ShowingWaitingForInstallmentMessage) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = COMMAND_DISPLAY_TEXT,
                                ).data(buildDisplayTextPayload(state.message, alignment = TEXT_ALIGNMENT_CENTER))
                                    .build(),
                        ),
                    )
                }
            }

            state is TransactionInitializing -> {
                // The init command was numbered when InitTransaction was reduced. It is sent once,
                // after the card status check, and a cancel that rebuilds this state does not
                // resend it.
                if (old !is TransactionInitializing) {
                    transport.command(ReaderV1Transport.Command.Send(state.command))
                }
            }
            state is TransactionAuthBatchWaiting -> {
                // The authorizer's command is numbered at send time. Its answer, matched by number
                // in onOnlineAuthResponse, returns the batch to TransactionAuthBatch.
                if (old !is TransactionAuthBatchWaiting) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command = state.command.toCroneCommand(sequence.nextValue()),
                        ),
                    )
                }
            }
            // Both app-side PIN cancellations send the same command. It is sent only on the first
            // entry into either state; a self-transition does not send it again.
            state is PinEntranceCanceledByApp ||
            state is OnlinePinEntranceCanceledByApp
            -> {
                if (old !is PinEntranceCanceledByApp && old !is OnlinePinEntranceCanceledByApp) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = COMMAND_CANCEL_TX,
                                ).build(),
                        ),
                    )
                }
            }

            state is WaitingCardStatus -> {
                // Runs the card check after approval; the answer gives CardPresentStatus with the
                // presence found.
                if (old !is WaitingCardStatus) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = COMMAND_GET_CARD_STATUS,
                                ).build(),
                        ),
                    )
                }
            }

            state is ShowingRemoveCardMessage -> {
                if (old !is ShowingRemoveCardMessage) {
                    // The remove-card command comes from the caller and is numbered here, at send
                    // time. A DISPLAY_TEXT answer then gives RemoveCardMessageShown.
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command = state.command.toCroneCommand(sequence.nextValue()),
                        ),
                    )
                }
            }

            state is DisplayApprovedMessage -> {
                // Shows the approved text; the answer gives ShowingApprovedMessage. If this
                // command times out or is not sent, a fast contactless transaction goes to
                // FcDisplayApprovedMessageFailed instead of disconnecting.
                transport.command(
                    ReaderV1Transport.Command.Send(
                        command =
                            CommandBuilder(
                                sequence = sequence.nextValue(),
                                command = COMMAND_DISPLAY_TEXT,
                            ).data(buildDisplayTextPayload(state.message, alignment = TEXT_ALIGNMENT_CENTER))
                                .build(),
                    ),
                )
            }

            state is ShowingPaymentCanceledMessage -> {
                // The answer gives PaymentCanceledMessageShown, after which CompleteTransaction
                // ends the transaction.
                transport.command(
                    ReaderV1Transport.Command.Send(
                        command =
                            CommandBuilder(
                                sequence = sequence.nextValue(),
                                command = COMMAND_DISPLAY_TEXT,
                            ).data(buildDisplayTextPayload(state.message, alignment = TEXT_ALIGNMENT_CENTER))
                                .build(),
                    ),
                )
            }

            state is ShowingThankYouMessage -> {
                // The answer gives ThankYouMessageShown, after which CompleteTransaction ends the
                // transaction.
                transport.command(
                    ReaderV1Transport.Command.Send(
                        command =
                            CommandBuilder(
                                sequence = sequence.nextValue(),
                                command = COMMAND_DISPLAY_TEXT,
                            ).data(buildDisplayTextPayload(state.message, alignment = TEXT_ALIGNMENT_CENTER))
                                .build(),
                    ),
                )
            }

            state is TransactionAuthBatchDone ||
            state is TransactionAuthFastContactlessApproveOnHold ||
            state is TransactionAuthFastContactlessDeclinedOnHold
            -> {
                // Replay the events collected while batching
                when (old) {
                    is TransactionAuthBatch ->
                        run {
                            // Each stored event is posted as a Response with no request, in the
                            // order stored, so it later goes through command-code dispatch in the
                            // new state. For example, a stored TRANSACTION_COMPLETED then moves
                            // TransactionAuthBatchDone to TransactionValidating.
                            old.events.map { Action.Response(null, it) }.onEach(::post)
                        }
                    is TransactionAuthBatchStandby ->
                        run {
                            old.events.map { Action.Response(null, it) }.onEach(::post)
                        }
                    else -> Unit
                }
            }

            state is TransactionCanceling -> {
                // Sent once; the answer goes to onTransactionCanceled, and a completion event that
                // arrives first is stored in completeEvent.
                if (old !is TransactionCanceling) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = COMMAND_CANCEL_TX,
                                ).build(),
                        ),
                    )
                }
            }

            state is TransactionCanceled -> {
                when (old) {
                    is TransactionCanceling -> {
                        // Replays the completion event stored while canceling, so
                        // onTransactionCompleted turns TransactionCanceled into
                        // TransactionDeclined; without a stored event, the state waits for the
                        // reader's event.
                        old.completeEvent?.let { post(Action.Response(null, it)) }
                    }
                    else -> Unit
                }
            }

            state is SwitchingToUpdating -> {
                // Shows the updating text; the answer gives UpdateStarted.
                if (old !is SwitchingToUpdating) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = COMMAND_DISPLAY_TEXT,
                                ).data(buildDisplayTextPayload(state.message, alignment = TEXT_ALIGNMENT_CENTER))
                                    .build(),
                        ),
                    )
                }
            }

            state is UpdateBatching -> {
                // Each update command is numbered at send time; onUpdateBatchResponse matches its
                // answer and returns the state to UpdateBatch.
                if (old !is UpdateBatching) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command = state.command.toCroneCommand(sequence.nextValue()),
                        ),
                    )
                }
            }

            state is UpdateRebooting -> {
                // Sends the reboot command. A transport drop while rebooting gives UpdateApplying,
                // and UpdateRebootTimeout gives Disconnecting.
                if (old !is UpdateRebooting) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command = state.command.toCroneCommand(sequence.nextValue()),
                        ),
                    )
                }
            }

            state is TransactionCompletedDetachedFromReader -> {
                // A detached transaction ends by posting TransportDisconnected. Its reducer does
                // not list this state, so the default gives Disconnected, which removes the
                // transport observer.
                if (old !is TransactionCompletedDetachedFromReader) {
                    post(Action.TransportDisconnected)
                }
            }

            state is TransactionFailedDetachedFromReader -> {
                // Same as the completed case, for a failed detached transaction.
                if (old !is TransactionFailedDetachedFromReader) {
                    post(Action.TransportDisconnected)
                }
            }

            state is ReaderState.Disconnecting -> {
                // Asks the transport to disconnect, and the transport's Disconnected state then
                // reduces to Disconnected. This runs each time mutate is called with
                // Disconnecting.
                transport.command(ReaderV1Transport.Command.Disconnect)
            }

            state is ReaderState.Disconnected ||
            state is ReaderState.Invalid
            -> {
                // Stops listening to the transport. A later Connect from Disconnected attaches and
                // adds the observer again; from Invalid, Connect is ignored.
                transport.state.removeObserver(transportObserver)
            }
        }
    }

    // Routes each action to the reducer for its type.
    internal fun reduce(current: ReaderState, action: Action): ReaderState = when (action) {
        is Action.Response -> reduce(current, action)
        is Action.Request -> reduce(current, action)
        is Action.Connect -> reduce(current, action)
        is Action.TransportReady -> reduce(current, action)
        is Action.CommandTimeout -> reduce(current, action)
        is Action.CommandNotSent -> reduce(current, action)
        is Action.TransportDisconnected -> reduce(current, action)
        is Action.InvalidTransport -> reduce(current, action)
        is Action.Disconnect -> reduce(current, action)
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
        is Action.SetGratuityValue -> current.reduce(action)
        is Action.ShowGratuityErrorMessage -> current.reduce(action)
        is Action.FailInstallment -> current.reduce(action)
        is Action.WaitForInstallment -> current.reduce(action)
        is Action.SelectInstallment -> current.reduce(action)
        is Action.SetFinalAmount -> current.reduce(action)
        is Action.InitTransaction -> current.reduce(action)
        is Action.RequestAuth -> current.reduce(action)
        is Action.RequestValidation -> current.reduce(action)
        is Action.InitTransactionFailed -> current.reduce(action)
        is Action.TransactionAuthorizerFastContactLessRequest -> current.reduce(action)
        is Action.TransactionAuthorizerFastContactlessAbort -> reduce(current, action)
        is Action.TransactionAuthorizerFcCompletedDetachedFromReader -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessFailed -> current.reduce(action)
        is Action.TransactionAuthorizerFailed -> current.reduce(action)
        is Action.TransactionAuthorizerBatch -> current.reduce(action)
        is Action.TransactionAuthorizerBatchDone -> current.reduce(action)
        is Action.TransactionAuthorizerRunCommand -> current.reduce(action)
        is Action.TransactionAuthorizerFastContactlessApproveOnHold -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessDeclinedOnHold -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessRestart -> reduce(current, action)
        is Action.GetCardStatus -> reduce(current, action)
        is Action.ShowRemoveCardMessage -> reduce(current, action)
        is Action.SetTransactionValidated -> reduce(current, action)
        is Action.TransactionValidationRestart -> reduce(current, action)
        is Action.SetValidationFailed -> reduce(current, action)
        is Action.TransactionRequireSignature -> reduce(current, action)
        is Action.TransactionSignatureCollected -> reduce(current, action)
        is Action.TransactionSignatureFailed -> reduce(current, action)
        is Action.RemoveCard -> reduce(current, action)
        is Action.ShowApprovedMessage -> reduce(current, action)
        is Action.SetApprovedMessageShown -> reduce(current, action)
        is Action.ShowPaymentCanceledMessage -> reduce(current, action)
        is Action.ShowThankYouMessage -> reduce(current, action)
        is Action.CompleteTransaction -> reduce(current, action)
        is Action.CancelTransaction -> reduce(current, action)
        is Action.SetReady -> reduce(current, action)
        is Action.SetWaitingForAmount -> reduce(current, action)
        is Action.StopTransaction -> reduce(current, action)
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
     * In standby, every further response is also stored as an event, with no sequence check. The
     * state stays Standby until BatchDone, RunCommand or a hold.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchStandby,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState {
        return DatecsReader.State.TransactionAuthBatchStandby(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events + response,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload
        )
    }

    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchWaiting,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState {
        // With a command in flight, its own answer, matched by number, is added to results, and
        // the batch returns to TransactionAuthBatch for the authorizer's next step. A replayed or
        // unsolicited response has a null request and never matches. Example: with a command
        // numbered 12, an event numbered 13 is stored in events and the wait goes on; then the
        // answer numbered 12 adds one result.
        return if (command?.sequence == response.sequence) {
            DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results + response.rawData(),
                current.events,
                current.approvedPayload,
                current.declinedPayload
            )
        } else {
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
                current.declinedPayload
            )
        }
    }

    /**
     * Connect starts only from Initial or Disconnected; in any other state, whether connecting or
     * connected, it is ignored without throwing.
     */
    private fun reduce(current: ReaderState, action: Action.Connect): ReaderState =
        if (current is ReaderState.Initial || current is ReaderState.Disconnected) {
            DatecsReader.State.AttachedToTransport
        } else {
            current
        }

    /**
     * The transport is up. The reader stays Unknown until DEVICE_INFO arrives, and GetInfo
     * requests are sent only in Unknown.
     */
    private fun reduce(current: ReaderState, action: Action.TransportReady): ReaderState = when (current) {
        is ReaderState.Connecting, is DatecsReader.State.UpdateReconnecting -> DatecsReader.State.Unknown
        else -> current
    }

    /**
     * What a drop means depends on the stage. While rebooting for an update it is expected and
     * gives UpdateApplying; right after attaching, it triggers the connect. Validation and
     * signature states are rebuilt with the detached flag, and an approved transaction completes
     * detached. A fast contactless approval hold fails as FastContactlessCommandFailed. Any other
     * state becomes Disconnected.
     */
    private fun reduce(current: ReaderState, action: Action.TransportDisconnected): ReaderState = when (current) {
        is UpdateReaderStates.Rebooting -> DatecsReader.State.UpdateApplying(
            current.info,
            current.stats,
            current.configuration
        )

        is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting
        is DatecsReader.State.TransactionValidating -> DatecsReader.State.TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.response,
            true
        )

        is DatecsReader.State.TransactionValidated -> DatecsReader.State.TransactionValidated(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
            true
        )

        is DatecsReader.State.TransactionAuthBatchWaiting -> if (current.approvedPayload != null) {
            // When a fast contactless auth already has an approved payload, the drop counts as a
            // command failure, so a later abort can end it detached; without a payload the
            // connection is simply lost.
            DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig
            )
        } else {
            DatecsReader.State.Disconnected
        }

        is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig
        )

        is DatecsReader.State.SignatureCollected -> DatecsReader.State.SignatureCollected(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.merchantInfo,
            current.payload,
            current.signature,
            true
        )

        is DatecsReader.State.TransactionApproved -> DatecsReader.State.TransactionCompletedDetachedFromReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload
        )

        else -> DatecsReader.State.Disconnected
    }

    /**
     * Ignored when already disconnecting or disconnected. Any other state, even in the middle of a
     * transaction, goes to Disconnecting, and entering that state asks the transport to
     * disconnect.
     */
    private fun reduce(current: ReaderState, action: Action.Disconnect): ReaderState =
        if (current is ReaderState.Disconnected || current is ReaderState.Disconnecting) {
            current
        } else {
            DatecsReader.State.Disconnecting
        }

    /**
     * Sends raw commands that bypass the state machine, but only in their own state: GetInfo in
     * Unknown and each batch command in its batch state; otherwise the drop is logged. Debug
     * commands go out in any state, and other command types are neither sent nor logged. The state
     * is always returned unchanged, so the answer arrives later as a separate Response action.
     */
    private fun reduce(current: ReaderState, action: Action.Request): ReaderState {
        when (action.command) {
            is ManagerReaderCommand.GetInfo ->
                if (current is ReaderState.Unknown) doSend(action.command) else logger.d(
                    "Command: ${action.command::class.java.simpleName} was dropped. Condition is not met."
                )
            is ReaderConfigurator.Command.BatchCommand ->
                if (current is DatecsReader.State.ConfigurationBatch) doSend(
                    action.command
                ) else logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
            is DatecsUpdateDescriptorsFetcher.Command.RunCommand ->
                if (current is DatecsReader.State.FetchUpdateDescriptorsBatch) doSend(
                    action.command
                ) else logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
            is DatecsDescriptorsFetcherCommands.RunCommand ->
                if (current is DatecsReader.State.FetchDescriptorsBatch) doSend(
                    action.command
                ) else logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
            is DatecsReaderCommand.DebugCommand -> doSend(action.command)
        }
        return current
    }

    @Throws(IOException::class)
    private inline fun <reified T : ReaderState> doSendIfInState(current: ReaderState, command: ReaderCommand) {
        if (current is T) {
            doSend(command)
        } else {
            logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
        }
    }

    // Each reduce overload maps one action onto the next reader state.
    private fun reduce(current: ReaderState, timeout: Action.CommandTimeout): ReaderState = when (current) {
        is State.TransactionAuthBatchWaiting -> if (current.approvedPayload != null) State.TransactionAuthFastContactlessCommandFailed(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig) else State.Disconnecting
        is State.DisplayApprovedMessage -> if (current.isFastContactlessTx) State.TransactionAuthFcDisplayApprovedMessageFailed(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload) else State.Disconnecting
        is ReaderState.Disconnected, is UpdateReaderStates.Rebooting -> current
        else -> State.Disconnecting
    }

    /**
     * Same mapping as the CommandTimeout reducer above. During a fast contactless auth command
     * with an approved payload, the failure gives FastContactlessCommandFailed, and for a fast
     * contactless approved text it gives FcDisplayApprovedMessageFailed. Disconnected and
     * rebooting states are left unchanged, and every other state disconnects.
     */
    private fun reduce(current: ReaderState, sent: Action.CommandNotSent): ReaderState = when (current) {
        is State.TransactionAuthBatchWaiting -> if (current.approvedPayload != null) State.TransactionAuthFastContactlessCommandFailed(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig) else State.Disconnecting
        is State.DisplayApprovedMessage -> if (current.isFastContactlessTx) State.TransactionAuthFcDisplayApprovedMessageFailed(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload) else State.Disconnecting
        is ReaderState.Disconnected, is UpdateReaderStates.Rebooting -> current
        else -> State.Disconnecting
    }

    /**
     * Configuration starts only from NotConfigured; in other states the action is ignored.
     */
    private fun reduce(current: ReaderState, start: Action.ConfigurationStart): ReaderState = when (current) {
        is State.NotConfigured -> State.ConfigurationStarting(current.info, start.message, start.context)
        else -> current
    }

    /**
     * A new batch starts with empty results, either after the start text or after the previous
     * batch's result. The commands themselves go out as Request actions.
     */
    private fun reduce(current: ReaderState, batch: Action.ConfigurationBatch): ReaderState = when (current) {
        is State.ConfigurationStarted -> State.ConfigurationBatch(current.info, current.configurationContext, batch.commands, emptyList(), batch.context)
        is State.ConfigurationResult -> State.ConfigurationBatch(current.info, current.configurationContext, batch.commands, emptyList(), batch.context)
        else -> current
    }

    /**
     * Ends a batch with the results passed in the action; the raw answers collected during the
     * batch are not carried over. Outside a batch, this action throws while connected.
     */
    private fun reduce(current: ReaderState, result: Action.ConfigurationBatchResult): ReaderState = when (current) {
        is State.ConfigurationBatch -> State.ConfigurationResult(
            current.info,
            current.configurationContext,
            result.result,
            result.context
        )
        else -> throwIfConnected(current, result)
    }

    /**
     * Keeps the named commands, software update and PIN bypass settings from the finished exchange
     * until ConfigurationDone.
     */
    private fun reduce(current: ReaderState, command: Action.FinishConfigurationCommand): ReaderState = when (current) {
        is State.ConfigurationResult -> State.ConfigurationCommunicationFinished(
            current.info,
            command.namedCommands,
            command.softwareUpdate,
            command.pinByPassSupport
        )
        else -> current
    }

    /**
     * A failure at any later configuration stage goes to ConfigurationFailing, which shows the
     * message. A failure while the start text is still pending is ignored.
     */
    private fun reduce(current: ReaderState, failed: Action.ConfigurationFailed): ReaderState = when (current) {
        is State.ConfigurationStarted -> State.ConfigurationFailing(current.info, failed.error, failed.message)
        is State.ConfigurationBatch -> State.ConfigurationFailing(current.info, failed.error, failed.message)
        is State.ConfigurationCommunicationFinished -> State.ConfigurationFailing(current.info, failed.error, failed.message)
        is State.ConfigurationResult -> State.ConfigurationFailing(current.info, failed.error, failed.message)
        else -> current
    }

    /**
     * Done may follow straight after ConfigurationStarted, with no batch. Either way, the update
     * descriptors are fetched next with the final configuration.
     */
    private fun reduce(current: ReaderState, done: Action.ConfigurationDone): ReaderState = when (current) {
        is State.ConfigurationCommunicationFinished -> State.FetchUpdateDescriptors(current.info, done.configuration)
        is State.ConfigurationStarted -> State.FetchUpdateDescriptors(current.info, done.configuration)
        else -> current
    }

    /**
     * After a failed configuration, the reader can be reset to NotConfigured and configured again.
     */
    private fun reduce(current: ReaderState, state: Action.SetNotConfiguredState): ReaderState = when (current) {
        is State.ConfigurationFailed -> State.NotConfigured(current.info)
        else -> throwIfConnected(current, state)
    }

    /**
     * An invalid transport gives Invalid from any state.
     */
    private fun reduce(current: ReaderState, transport: Action.InvalidTransport): ReaderState = State.Invalid

    /**
     * Starts a descriptor batch with empty results; onFetchUpdateDescriptorsResponse collects the
     * answers.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateDescriptorsBatch): ReaderState = when (current) {
        is State.FetchUpdateDescriptors -> State.FetchUpdateDescriptorsBatch(current.info, current.configuration, batch.commands, emptyList(), batch.context)
        else -> throwIfConnected(current, batch)
    }

    /**
     * Finishing the descriptors, with or without a batch, starts the stats fetch. CardReaderStats
     * is created from the update status, and mutate asks for device info.
     */
    private fun reduce(current: ReaderState, done: Action.UpdateDescriptorsDone): ReaderState = when (current) {
        is State.FetchUpdateDescriptors -> State.FetchingBatteryStats(current.info, current.configuration, CardReaderStats.create(status = done.status))
        is State.FetchUpdateDescriptorsBatch -> State.FetchingBatteryStats(current.info, current.configuration, CardReaderStats.create(status = done.status))
        else -> throwIfConnected(current, done)
    }

    /**
     * Update descriptor failures reuse the configuration failure path and its message.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateDescriptorsFailed): ReaderState = when (current) {
        is State.FetchUpdateDescriptors -> State.ConfigurationFailing(current.info, failed.error, failed.message)
        is State.FetchUpdateDescriptorsBatch -> State.ConfigurationFailing(current.info, failed.error, failed.message)
        else -> throwIfConnected(current, failed)
    }

    /**
     * A transaction may start from idle or from an update state that is between steps. During an
     * update batch step the transaction is only stored, and onUpdateBatchResponse switches to
     * TransactionStarted when the step's answer arrives.
     */
    private fun reduce(current: ReaderState, transaction: Action.StartTransaction): ReaderState = when (current) {
        is State.Ready -> State.TransactionStarted(current.info, current.stats, current.configuration, transaction.transaction)
        is State.WaitingForAmount -> State.TransactionStarted(current.info, current.stats, current.configuration, transaction.transaction)
        is State.UpdateStarted -> State.TransactionStarted(current.info, current.stats, current.configuration, transaction.transaction)
        is State.UpdateFailed -> State.TransactionStarted(current.info, current.stats, current.configuration, transaction.transaction)
        is State.UpdateBatch -> State.TransactionStarted(current.info, current.stats, current.configuration, transaction.transaction)
        is State.UpdateBatching -> State.UpdateBatching(current.info, current.stats, current.configuration, current.command, transaction.transaction)
        else -> throwIfConnected(current, transaction)
    }

    /**
     * Descriptor fetching starts once the final amount is set, with empty results, and its
     * commands go out as Request actions. No transaction id is compared.
     */
    private fun reduce(current: ReaderState, batch: Action.DescriptorFetcherBatch): ReaderState = when (current) {
        is State.HasFinalAmount -> State.FetchDescriptorsBatch(current.info, current.stats, current.configuration, current.transaction, batch.commands, emptyList())
        else -> throwIfConnected(current, batch)
    }

    /**
     * A fetcher failure declines the transaction without a config.
     */
    private fun reduce(current: ReaderState, failed: Action.DescriptorFetcherFailed): ReaderState = when (current) {
        is State.HasFinalAmount -> State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, failed.reason)
        else -> throwIfConnected(current, failed)
    }

    /**
     * Stores the collected descriptors. A cancel stored during the fetch is completed here as
     * TransactionDeclined instead.
     */
    private fun reduce(current: ReaderState, descriptors: Action.SetHasDescriptors): ReaderState = when (current) {
        is State.FetchDescriptorsCanceled -> State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, current.reason)
        is State.FetchDescriptorsBatch -> State.HasDescriptors(current.info, current.stats, current.configuration, current.transaction, descriptors.descriptors)
        else -> throwIfConnected(current, descriptors)
    }

    private fun reduce(current: ReaderState, gratuity: Action.RequestGratuity): ReaderState = when {
        // Requests for another transaction, or in a state that holds no transaction, are ignored
        // without throwing.
        current is TransactionReaderStates && current.transaction.id == gratuity.transaction.id -> when {
            // Only Total, Extra and Percent are supported, and only when the reader software's
            // version code reaches the type's minimum. Otherwise the state becomes
            // GratuityTypeNotSupported, from which SetGratuityValue or a cancel continues.
            // Example: version code 10 with a type needing 12 gives GratuityTypeNotSupported.
            gratuity.requestType !is GratuityRequestType.Total
                && gratuity.requestType !is GratuityRequestType.Extra
                && gratuity.requestType !is GratuityRequestType.Percent -> State.GratuityTypeNotSupported(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents
            )
            current.info.software.softwareVersionCode < gratuity.requestType.minPAVersionCode -> State.GratuityTypeNotSupported(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents
            )
            // The capture command is numbered now and sent on entry to WaitingForGratuity. A retry
            // after the error text works the same way.
            current is State.TransactionStarted -> State.WaitingForGratuity(current.info, current.stats, current.configuration, gratuity.transaction, gratuity.requestType, gratuity.maxPercentage, gratuity.allowCents, gratuity.command.toCroneCommand(sequence.nextValue()))
            current is State.GratuityErrorMessageShown -> State.WaitingForGratuity(current.info, current.stats, current.configuration, gratuity.transaction, gratuity.requestType, gratuity.maxPercentage, gratuity.allowCents, gratuity.command.toCroneCommand(sequence.nextValue()))
            // Requests for a transaction that is already declined, failing or completed are
            // ignored.
            current is State.TransactionDeclined || current is TransactionReaderStates.Failing || current is TransactionReaderStates.Completed -> current
            else -> throwIfConnected(current, gratuity)
        }
        else -> current
    }

    private fun reduce(current: ReaderState, gratuity: Action.CancelGratuity): ReaderState = when {
        // Applies only after CancelTransaction has moved WaitingForGratuity to
        // CancelGratuityRequested; entering CancelingGratuity sends the gratuity cancel.
        current is State.CancelGratuityRequested && current.transaction.id == gratuity.id -> {
            current.transaction.gratuity
            State.CancelingGratuity(current.info, current.stats, current.configuration, current.transaction, current.requestType, current.maxPercentage, current.allowCents, gratuity.reason)
        }
        else -> throwIfConnected(current, gratuity)
    }

    /**
     * Ends the transaction either before or after the gratuity prompt.
     */
    private fun reduce(current: ReaderState, gratuity: Action.FailGratuity): ReaderState = when {
        current is State.TransactionStarted && current.transaction.id == gratuity.id -> State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, gratuity.reason)
        current is State.GratuityProvided && current.transaction.id == gratuity.id -> State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, gratuity.reason)
        else -> throwIfConnected(current, gratuity)
    }

    /**
     * From the started, provided or unsupported gratuity states, the action's transaction replaces
     * the stored one from here on.
     */
    private fun ReaderState.reduce(action: Action.SetGratuityValue): ReaderState = when {
        this is State.TransactionStarted && transaction.id == action.transaction.id
        -> State.HasGratuityValue(info, stats, configuration, action.transaction)

        this is State.GratuityProvided && transaction.id == action.transaction.id
        -> State.HasGratuityValue(info, stats, configuration, action.transaction)

        this is State.GratuityTypeNotSupported && transaction.id == action.transaction.id
        -> State.HasGratuityValue(info, stats, configuration, action.transaction)

        else -> throwIfConnected(action)
    }

    /**
     * Applies only after the reader has returned a gratuity value. The text's answer gives
     * GratuityErrorMessageShown, or a decline if a cancel arrived in the meantime.
     */
    private fun ReaderState.reduce(action: Action.ShowGratuityErrorMessage): ReaderState = when {
        this is State.GratuityProvided && transaction.id == action.id -> State.ShowingGratuityErrorMessage(
            info = info,
            stats = stats,
            configuration = configuration,
            transaction = transaction,
            requestType = requestType,
            maxPercentage = maxPercentage,
            allowCents = allowCents,
            error = action.error,
            message = action.message
        )
        else -> throwIfConnected(action)
    }

    /**
     * An installment failure declines the transaction without a config.
     */
    private fun ReaderState.reduce(action: Action.FailInstallment): ReaderState = when {
        this is State.HasGratuityValue && transaction.id == action.id -> State.TransactionDeclined(
            info = info,
            stats = stats,
            configuration = configuration,
            transaction = transaction,
            transactionConfig = null,
            reason = action.reason
        )

        this is State.WaitingForInstallment && transaction.id == action.id -> State.TransactionDeclined(
            info = info,
            stats = stats,
            configuration = configuration,
            transaction = transaction,
            transactionConfig = null,
            reason = action.reason
        )

        else -> throwIfConnected(action)
    }

    private fun ReaderState.reduce(action: Action.WaitForInstallment): ReaderState = when {
        // failure starts as null; a cancel during display sets it, and the text's answer then
        // declines.
        this is State.HasGratuityValue && transaction.id == action.id -> State.ShowingWaitingForInstallmentMessage(
            info,
            stats,
            configuration,
            transaction,
            action.options,
            action.message,
            null
        )

        else -> throwIfConnected(action)
    }

    private fun ReaderState.reduce(action: Action.SelectInstallment): ReaderState = when {
        // Stores the chosen option; SetFinalAmount follows.
        this is State.WaitingForInstallment && transaction.id == action.id -> State.InstallmentSelected(
            info = info,
            stats = stats,
            configuration = configuration,
            transaction = transaction,
            option = action.option
        )

        else -> throwIfConnected(action)
    }

    /**
     * The final amount comes either straight after the gratuity value or after an installment
     * choice. The action's transaction replaces the stored one.
     */
    private fun ReaderState.reduce(action: Action.SetFinalAmount): ReaderState = when {
        this is State.HasGratuityValue && transaction.id == action.transaction.id -> State.HasFinalAmount(
            info = info,
            stats = stats,
            configuration = configuration,
            transaction = action.transaction
        )

        this is State.InstallmentSelected && transaction.id == action.transaction.id -> State.HasFinalAmount(
            info = info,
            stats = stats,
            configuration = configuration,
            transaction = action.transaction
        )

        else -> throwIfConnected(action)
    }

    /**
     * Numbers the init command now but does not send it. The card status is fetched first, and
     * TransactionInitializing sends the command after that answer. No transaction id is compared.
     */
    private fun ReaderState.reduce(action: Action.InitTransaction): ReaderState = when {
        this is State.HasDescriptors -> State.TransactionFetchingCardState(
            info = info,
            stats = stats,
            configuration = configuration,
            transaction = transaction,
            descriptors = descriptors,
            context = action.context,
            command = action.command.toCroneCommand(sequence.nextValue())
        )

        else -> throwIfConnected(action)
    }

    /**
     * A failure before init, or after a failed INIT_TX, declines without a config.
     */
    private fun ReaderState.reduce(action: Action.InitTransactionFailed): ReaderState = when {
        this is State.HasDescriptors -> State.TransactionDeclined(
            info = info,
            stats = stats,
            configuration = configuration,
            transaction = transaction,
            transactionConfig = null,
            reason = action.reason
        )

        this is State.TransactionInitializationFailed -> State.TransactionDeclined(
            info = info,
            stats = stats,
            configuration = configuration,
            transaction = transaction,
            transactionConfig = null,
            reason = action.reason
        )

        else -> throwIfConnected(action)
    }

    /**
     * Keeps the reader's response bytes and the config for the authorizer.
     */
    private fun ReaderState.reduce(action: Action.RequestAuth): ReaderState = when {
        this is State.TransactionConfirmedByReader && transaction.id == action.id
        -> State.TransactionAuthRequired(
            info = info,
            stats = stats,
            configuration = configuration,
            transaction = transaction,
            transactionConfig = action.config,
            response = action.response
        )

        else -> throwIfConnected(action)
    }

    /**
     * After the reader has ended the transaction itself, validation starts attached, with the
     * config and response from the action.
     */
    private fun ReaderState.reduce(action: Action.RequestValidation): ReaderState = when {
        this is State.TransactionCanceledByReader && transaction.id == action.id
        -> State.TransactionValidating(
            info = info,
            stats = stats,
            configuration = configuration,
            transaction = transaction,
            transactionConfig = action.config,
            response = action.response,
            isDetachedFromReader = false
        )

        else -> throwIfConnected(action)
    }

    /**
     * Starts an auth batch from TransactionAuthRequired or from a sent fast contactless request,
     * with empty results and events and the payloads for a fast contactless outcome. If the reader
     * has already ended the transaction, in TransactionAuthCanceled, validation starts from the
     * stored event instead. Other states or ids are left unchanged without throwing.
     */
    private fun ReaderState.reduce(action: Action.TransactionAuthorizerBatch): ReaderState {
        var state = this

        if (this is State.TransactionAuthCanceled && transaction.id == action.id) {
            return State.TransactionValidating(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = action.transactionConfig,
                response = listOf(event.rawData()),
                isDetachedFromReader = false
            )

        }

        if (this is State.TransactionAuthRequired && transaction.id == action.id) {
            return State.TransactionAuthBatch(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = action.transactionConfig,
                commands = action.commands,
                results = emptyList(),
                events = emptyList(),
                approvedPayload = action.approvedPayload,
                declinedPayload = action.declinedPayload
            )
        }

        if (this is State.TransactionAuthFastContactlessRequestSent && transaction.id == action.id) {
            state = State.TransactionAuthBatch(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = action.transactionConfig,
                commands = action.commands,
                results = emptyList(),
                events = emptyList(),
                approvedPayload = action.approvedPayload,
                declinedPayload = action.declinedPayload
            )
        }

        return state
    }

    /**
     * Ends the batch from either idle batch state, and mutate replays the stored events. A repeat
     * during online PIN entry or after the batch is done is ignored. Done while a command is in
     * flight throws when connected.
     */
    private fun ReaderState.reduce(action: Action.TransactionAuthorizerBatchDone): ReaderState = when {
        this is State.TransactionAuthBatch ->
            State.TransactionAuthBatchDone(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
            )

        this is State.TransactionAuthBatchStandby ->
            State.TransactionAuthBatchDone(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
            )

        this is State.OnlinePinEntrance -> this

        this is State.TransactionAuthBatchDone -> this

        else -> throwIfConnected(action)
    }

    /**
     * Applies only when no command is in flight; entering TransactionAuthBatchWaiting sends the
     * command. No transaction id is compared.
     */
    private fun ReaderState.reduce(action: Action.TransactionAuthorizerRunCommand): ReaderState = when {
        this is State.TransactionAuthBatch ->
            State.TransactionAuthBatchWaiting(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                commands = commands,
                results = results,
                events = events,
                command = action.command,
                approvedPayload = approvedPayload,
                declinedPayload = declinedPayload
            )

        this is State.TransactionAuthBatchStandby ->
            State.TransactionAuthBatchWaiting(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                commands = commands,
                results = results,
                events = events,
                command = action.command,
                approvedPayload = approvedPayload,
                declinedPayload = declinedPayload
            )

        else -> throwIfConnected(action)
    }

    /**
     * Chooses how a failed authorization ends for the matching transaction. Detached fast
     * contactless states fail detached. A stopped transaction, or one the reader has already
     * canceled, is declined without sending CANCEL_TX. Otherwise the state goes to
     * TransactionCanceling, and entering it sends CANCEL_TX. Other states or ids are ignored.
     */
    private fun ReaderState.reduce(action: Action.TransactionAuthorizerFailed): ReaderState {
        var state = this
        if (this is TransactionAuthorizerState && transaction.id == action.id) {
            state = when {
                this is State.TransactionAuthFastContactlessRequestSent -> when {
                    isDetachedFromReader -> State.TransactionFailedDetachedFromReader(
                        info,
                        stats,
                        configuration,
                        transaction,
                        transactionConfig,
                        action.reason
                    )

                    isTxStopped -> {
                        State.TransactionDeclined(
                            info = info,
                            stats = stats,
                            configuration = configuration,
                            transaction = transaction,
                            transactionConfig = transactionConfig,
                            reason = action.reason
                        )
                    }

                    // From a sent fast contactless request, sendAbort keeps the transaction config
                    // and hides the failure message. Without it, the message is shown and the
                    // config is dropped.
                    action.sendAbort -> State.TransactionCanceling(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = transaction,
                        reason = action.reason,
                        showFailureMessage = false,
                        completeEvent = null,
                        transactionConfig = transactionConfig
                    )

                    else -> State.TransactionCanceling(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = transaction,
                        reason = action.reason,
                        showFailureMessage = true,
                        completeEvent = null,
                        transactionConfig = null
                    )
                }

                this is State.TransactionAuthFastContactlessApproveOnHold -> when {
                    isDetachedFromReader -> State.TransactionFailedDetachedFromReader(
                        info,
                        stats,
                        configuration,
                        transaction,
                        transactionConfig,
                        action.reason
                    )

                    else -> State.TransactionDeclined(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = transaction,
                        transactionConfig = transactionConfig,
                        reason = action.reason
                    )
                }

                this is State.TransactionAuthFastContactlessApproved -> when {
                    isDetachedFromReader -> State.TransactionFailedDetachedFromReader(
                        info,
                        stats,
                        configuration,
                        transaction,
                        transactionConfig,
                        action.reason
                    )

                    else -> State.TransactionDeclined(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = transaction,
                        transactionConfig = transactionConfig,
                        reason = action.reason
                    )
                }

                (this is State.TransactionAuthRequired && isTxStopped) ||
                    this is State.TransactionAuthCanceled -> State.TransactionDeclined(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    reason = action.reason
                )

                else -> State.TransactionCanceling(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    reason = action.reason,
                    showFailureMessage = true,
                    completeEvent = null,
                )
            }
        }
        return state
    }

    /**
     * Marks the fast contactless request as sent and carries isTxStopped, so a later failure can
     * decline without a cancel; other states or ids are ignored.
     */
    private fun ReaderState.reduce(action: Action.TransactionAuthorizerFastContactLessRequest): ReaderState {
        var state = this
        if (this is State.TransactionAuthRequired && transaction.id == action.id) {
            state = State.TransactionAuthFastContactlessRequestSent(
                info,
                stats,
                configuration,
                transaction,
                transactionConfig,
                isTxStopped = isTxStopped
            )
        }
        return state
    }

    private fun ReaderState.reduce(action: Action.TransactionAuthorizerFastContactlessFailed): ReaderState {
        var state = this
        // Detached declined, on-hold or approved states fail detached; any other authorizer state
        // of the transaction is declined with its config kept.
        if (this is TransactionAuthorizerState && transaction.id == action.id) {
            if (this is State.TransactionAuthFastContactlessDeclined && isDetachedFromReader) {
                return State.TransactionFailedDetachedFromReader(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    action.reason
                )
            }

            if (this is State.TransactionAuthFastContactlessApproveOnHold && isDetachedFromReader) {
                return State.TransactionFailedDetachedFromReader(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    action.reason
                )
            }
            if (this is State.TransactionAuthFastContactlessApproved && isDetachedFromReader) {
                return State.TransactionFailedDetachedFromReader(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    action.reason
                )
            }

            state = State.TransactionDeclined(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                reason = action.reason
            )
        }
        return state
    }
    // Excerpt: this file shows part of the class DatecsReaderV1. This part holds the
    // reducers that turn each incoming Action into the next ReaderState for the
    // transaction flow. The other parts of the class declare the members below, which
    // this code uses:
    //
    // private fun throwIfConnected(current: ReaderState, action: Action): ReaderState
    // abstract class Action
    // class TransactionApproved : Action
    // class TransactionAuthorizerFastContactlessApproveOnHold : Action
    // class TransactionAuthorizerFastContactlessDeclinedOnHold : Action
    // class TransactionAuthorizerFastContactlessRestart : Action
    // class TransactionAuthorizerFastContactlessAbort : Action
    // class TransactionAuthorizerFcCompletedDetachedFromReader : Action
    // class SetTransactionValidated : Action
    // class SetValidationFailed : Action
    // class TransactionValidationRestart : Action
    // class TransactionRequireSignature : Action
    // class TransactionSignatureCollected : Action
    // class TransactionSignatureFailed : Action
    // class GetCardStatus : Action
    // class ShowRemoveCardMessage : Action
    // class RemoveCard : Action
    // class ShowApprovedMessage : Action
    // class SetApprovedMessageShown : Action
    // class ShowThankYouMessage : Action
    // class ShowPaymentCanceledMessage : Action

    private fun reduce(current: ReaderState, abort: Action.TransactionAuthorizerFastContactlessAbort): ReaderState =
        when (current) {
            is TransactionAuthorizerState.FastContactlessCommandFailed -> when {
                // Applies only after a fast contactless command has failed, and ends the
                // transaction detached with the given reason; otherwise the action is ignored.
                current.transaction.id == abort.id -> DatecsReader.State.TransactionFailedDetachedFromReader(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, abort.failureReason
                )
                else -> current
            }
            else -> current
        }

    private fun reduce(
        current: ReaderState,
        completed: Action.TransactionAuthorizerFcCompletedDetachedFromReader,
    ): ReaderState =
        when (current) {
            is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed -> when (current.transaction.id) {
                // Applies only after a fast contactless approved text could not be shown, and ends
                // the transaction detached with the given payload.
                completed.id -> DatecsReader.State.TransactionCompletedDetachedFromReader(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, completed.approvedPayload
                )
                else -> current
            }
            else -> current
        }

    /**
     * Holds the approval until the reader's completion. mutate replays the batch events, and
     * TRANSACTION_COMPLETED turns the hold into TransactionAuthFastContactlessApproved. The hold
     * starts attached, and no transaction id is compared.
     */
    private fun reduce(current: ReaderState, hold: Action.TransactionAuthorizerFastContactlessApproveOnHold): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionAuthBatch -> {
                DatecsReader.State.TransactionAuthFastContactlessApproveOnHold(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, hold.approvedPayload, false
                )
            }
            is DatecsReader.State.TransactionAuthBatchStandby -> {
                DatecsReader.State.TransactionAuthFastContactlessApproveOnHold(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, hold.approvedPayload, false
                )
            }
            // already on hold or waiting for the online PIN: keep the state
            is DatecsReader.State.OnlinePinEntrance,
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> current
            else -> throwIfConnected(current, hold)
        }

    /**
     * Same as the approval hold, for a decline; TRANSACTION_COMPLETED releases it to
     * TransactionAuthFastContactlessDeclined.
     */
    private fun reduce(current: ReaderState, hold: Action.TransactionAuthorizerFastContactlessDeclinedOnHold): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionAuthBatch -> {
                DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, hold.declinedPayload, false
                )
            }
            is DatecsReader.State.TransactionAuthBatchStandby -> {
                DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, hold.declinedPayload, false
                )
            }
            // already on hold or waiting for the online PIN: keep the state
            is DatecsReader.State.OnlinePinEntrance,
            is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold -> current
            else -> throwIfConnected(current, hold)
        }

    private fun reduce(current: ReaderState, restart: Action.TransactionAuthorizerFastContactlessRestart): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionAuthFastContactlessDeclined ->
                if (current.transaction.id == restart.transaction.id) {
                    // Attached, the transaction restarts from HasFinalAmount with the action's
                    // transaction, so descriptors are fetched and init runs again. Detached, it
                    // fails.
                    when (current.isDetachedFromReader) {
                        //detached
                        true -> DatecsReader.State.TransactionFailedDetachedFromReader(
                            current.info, current.stats, current.configuration, current.transaction,
                            current.transactionConfig, restart.failureReason
                        )
                        //attached
                        false -> DatecsReader.State.HasFinalAmount(
                            current.info, current.stats, current.configuration, restart.transaction
                        )
                    }
                } else current
            else -> current
        }

    /**
     * Starts the card check after the approved text has been shown.
     */
    private fun reduce(current: ReaderState, status: Action.GetCardStatus): ReaderState =
        when (current) {
            is DatecsReader.State.ApprovedMessageShown -> when (current.transaction.id) {
                status.transactionId -> DatecsReader.State.WaitingCardStatus(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, current.payload
                )
                else -> current
            }
            else -> current
        }

    private fun reduce(current: ReaderState, message: Action.ShowRemoveCardMessage): ReaderState =
        when (current) {
            is RemoveCardState.CardStatus -> when (current.transaction.id) {
                // From a state that has a card status, the caller's command is stored and sent on
                // entry.
                message.command.transactionId -> DatecsReader.State.ShowingRemoveCardMessage(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, current.payload, message.command
                )
                else -> current
            }
            else -> current
        }

    /**
     * The card counts as removed after the status check, straight after the approved text, or
     * after the remove prompt.
     */
    private fun reduce(current: ReaderState, card: Action.RemoveCard): ReaderState =
        when (current) {
            is DatecsReader.State.CardPresentStatus -> when (current.transaction.id) {
                card.transactionId -> DatecsReader.State.CardIsRemoved(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, current.payload
                )
                else -> current
            }
            is DatecsReader.State.ApprovedMessageShown -> when (current.transaction.id) {
                card.transactionId -> DatecsReader.State.CardIsRemoved(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, current.payload
                )
                else -> current
            }
            is DatecsReader.State.RemoveCardMessageShown -> when (current.transaction.id) {
                card.transactionId -> DatecsReader.State.CardIsRemoved(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, current.payload
                )
                else -> current
            }
            else -> current
        }

    /**
     * isFastContactlessTx is carried along so that a display timeout moves a fast contactless
     * transaction to FcDisplayApprovedMessageFailed instead of disconnecting.
     */
    private fun reduce(current: ReaderState, message: Action.ShowApprovedMessage): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionApproved -> when (current.transaction.id) {
                message.transactionId -> DatecsReader.State.DisplayApprovedMessage(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, current.payload, message.message,
                    isFastContactlessTx = current.isFastContactlessTx
                )
                else -> current
            }
            else -> current
        }

    /**
     * Accepts ShowingApprovedMessage or any other approved state of the transaction, so the caller
     * may skip the display step.
     */
    private fun reduce(current: ReaderState, shown: Action.SetApprovedMessageShown): ReaderState {
        if (current is DatecsReader.State.ShowingApprovedMessage && current.transaction.id == shown.transactionId) {
            return DatecsReader.State.ApprovedMessageShown(
                current.info, current.stats, current.configuration, current.transaction,
                current.transactionConfig, current.payload
            )
        }
        if (current is TransactionReaderStates.Approved && current.transaction.id == shown.transactionId) {
            return DatecsReader.State.ApprovedMessageShown(
                current.info, current.stats, current.configuration, current.transaction,
                current.transactionConfig, current.payload
            )
        }
        return current
    }

    /**
     * Signature collection starts after validation or after a fast contactless approval; no
     * transaction id is compared.
     */
    private fun reduce(current: ReaderState, signature: Action.TransactionRequireSignature): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionValidated -> DatecsReader.State.SignatureCollecting(
                current.info, current.stats, current.configuration, current.transaction,
                current.transactionConfig, signature.merchantInfo, signature.payload, signature.message
            )

            is DatecsReader.State.TransactionAuthFastContactlessApproved -> DatecsReader.State.SignatureCollecting(
                current.info, current.stats, current.configuration, current.transaction,
                current.transactionConfig, signature.merchantInfo, signature.payload, signature.message
            )

            else -> throwIfConnected(current, signature)
        }

    /**
     * Stores the signature while attached; a later transport drop rebuilds the state as detached.
     */
    private fun reduce(current: ReaderState, collected: Action.TransactionSignatureCollected): ReaderState =
        if (current is DatecsReader.State.SignatureCollecting && current.transaction.id == collected.id) {
            DatecsReader.State.SignatureCollected(
                current.info, current.stats, current.configuration, current.transaction,
                current.transactionConfig, current.merchantInfo, current.payload, collected.signature, false
            )
        } else current

    /**
     * Any signature collector state of the transaction declines on failure, with its config kept.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionSignatureFailed): ReaderState =
        if (current is TransactionSignatureCollectorState && current.transaction.id == failed.id) {
            DatecsReader.State.TransactionDeclined(
                current.info, current.stats, current.configuration, current.transaction,
                current.transactionConfig, failed.reason
            )
        } else current

    /**
     * Attached, a validation failure declines the transaction. Detached, it fails detached, which
     * then disconnects.
     */
    private fun reduce(current: ReaderState, failed: Action.SetValidationFailed): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionValidating -> when (current.transaction.id) {
                failed.id ->
                    when (current.isDetachedFromReader) {
                        //detached
                        true -> DatecsReader.State.TransactionFailedDetachedFromReader(
                            current.info, current.stats, current.configuration, current.transaction,
                            current.transactionConfig, failed.reason
                        )
                        //attached
                        false -> DatecsReader.State.TransactionDeclined(
                            current.info, current.stats, current.configuration, current.transaction,
                            current.transactionConfig, failed.reason
                        )
                    }
                else -> current
            }
            else -> current
        }

    /**
     * Keeps the detached flag so that the approval step knows whether the reader is still
     * connected.
     */
    private fun reduce(current: ReaderState, validated: Action.SetTransactionValidated): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionValidating -> when (current.transaction.id) {
                validated.id ->
                    DatecsReader.State.TransactionValidated(
                        current.info, current.stats, current.configuration, current.transaction,
                        current.transactionConfig, validated.payload, current.isDetachedFromReader
                    )
                else -> current
            }
            else -> current
        }

    /**
     * Same split as the fast contactless restart: attached, the transaction restarts from
     * HasFinalAmount; detached, it fails.
     */
    private fun reduce(current: ReaderState, restart: Action.TransactionValidationRestart): ReaderState =
        when {
            current is DatecsReader.State.TransactionValidating && current.transaction.id == restart.transaction.id ->
                when (current.isDetachedFromReader) {
                    //detached
                    true -> DatecsReader.State.TransactionFailedDetachedFromReader(
                        current.info, current.stats, current.configuration, current.transaction,
                        current.transactionConfig, restart.failureReason
                    )
                    //attached
                    false -> DatecsReader.State.HasFinalAmount(
                        current.info, current.stats, current.configuration, restart.transaction
                    )
                }
            else -> current
        }

    /**
     * showFailureMessage decides whether the text is shown or skipped; either way
     * PaymentCanceledMessageShown is reached.
     */
    private fun reduce(current: ReaderState, message: Action.ShowPaymentCanceledMessage): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionDeclined -> when (current.transaction.id) {
                message.transactionId ->
                    when (current.showFailureMessage) {
                        true -> DatecsReader.State.ShowingPaymentCanceledMessage(
                            current.info, current.stats, current.configuration, current.transaction,
                            current.reason, message.message
                        )
                        false -> DatecsReader.State.PaymentCanceledMessageShown(
                            current.info, current.stats, current.configuration, current.transaction, current.reason
                        )
                    }
                else -> current
            }
            else -> current
        }

    /**
     * After the card is removed, the thank-you text is shown, and its answer gives
     * ThankYouMessageShown.
     */
    private fun reduce(current: ReaderState, message: Action.ShowThankYouMessage): ReaderState =
        when (current) {
            is DatecsReader.State.CardIsRemoved -> when (current.transaction.id) {
                message.transactionId -> DatecsReader.State.ShowingThankYouMessage(
                    current.info, current.stats, current.configuration, current.transaction,
                    current.transactionConfig, current.payload, message.message
                )
                else -> current
            }
            else -> current
        }

    /**
     * Approval from validation, signature or fast contactless keeps the detached flag; only the
     * fast contactless path passes the extra true.
     */
    private fun reduce(current: ReaderState, approved: Action.TransactionApproved): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionValidated -> when (current.transaction.id) {
                approved.id ->
                    DatecsReader.State.TransactionApproved(
                        current.info, current.stats, current.configuration, current.transaction,
                        current.transactionConfig, approved.payload, current.isDetachedFromReader
                    )
                else -> current
            }
            is DatecsReader.State.SignatureCollected -> when (current.transaction.id) {
                approved.id ->
                    DatecsReader.State.TransactionApproved(
                        current.info, current.stats, current.configuration, current.transaction,
                        current.transactionConfig, approved.payload, current.isDetachedFromReader
                    )
                else -> current
            }
            is DatecsReader.State.TransactionAuthFastContactlessApproved -> when (current.transaction.id) {
                approved.id ->
                    DatecsReader.State.TransactionApproved(
                        current.info, current.stats, current.configuration, current.transaction,
                        current.transactionConfig, approved.payload, current.isDetachedFromReader, true
                    )
                else -> current
            }
            else -> throwIfConnected(current, approved)
        }

    /**
     * Thrown by throwIfConnected and by the CompleteTransaction reducer; the message names the
     * action and the state.
     */
    class UnexpectedActionForState(state: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * The inputs to reduce, one per kind of event or request. Objects carry no data, and classes
     * carry what the target state needs. toString gives a short name, with the transaction id
     * where there is one, for the transition log in action.
     */
    sealed class Action {
        object Connect : Action() {
            override fun toString(): String = "Connect"
        }

        object TransportReady : Action() {
            override fun toString(): String = "TransportReady"
        }

        /**
         * request is null for reader notifications and for events replayed by mutate; batch
         * handlers treat a null request as not being an answer.
         */
        class Response(
            val request: CroneCommand?,
            val response: CroneCommand,
        ) : Action() {
            override fun toString(): String = "Response"
        }

        /**
         * Wraps a command that has no Action of its own; reduce sends it raw if the state allows.
         */
        class Request(val command: ReaderCommand) : Action() {
            override fun toString(): String = "Request"
        }

        object CommandTimeout : Action() {
            override fun toString(): String = "CommandTimeout"
        }

        object CommandNotSent : Action() {
            override fun toString(): String = "CommandNotSent"
        }

        object TransportDisconnected : Action() {
            override fun toString(): String = "TransportDisconnected"
        }

        object InvalidTransport : Action() {
            override fun toString(): String = "InvalidTransport"
        }

        object Disconnect : Action() {
            override fun toString(): String = "Disconnect"
        }

        class ConfigurationStart(
            val message: String,
            val context: ReaderConfigurator.ConfigurationContext,
        ) : Action() {
            override fun toString(): String = "ConfigurationStart"
        }
        class ShowGratuityErrorMessage(
            val id: UUID,
            val message: String,
            val error: GratuityValueError
        ) : Action() {
            override fun toString(): String = "ShowGratuityErrorMessage[$id]"
        }

        class CancelGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "CancelGratuity[$id]"
        }

        class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "FailGratuity[$id]"
        }

        class FailInstallment(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "FailInstallment[$id]"
        }

        class RequestAuth(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) :
            Action() {
            override fun toString(): String = "RequestAuth[$id]"
        }

        class RequestValidation(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) :
            Action() {
            override fun toString(): String = "RequestValidation[$id]"
        }

        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString(): String = "SetHasDescriptors"
        }

        class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "DescriptorFetcherFailed"
        }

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
         * The payloads default to null. A non-null approvedPayload turns a transport drop, timeout
         * or unsent command during a batch command into a fast contactless command failure.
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

        object SetNotConfiguredState : Action() {
            override fun toString(): String = "SetNotConfiguredState"
        }

        class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) :
            Action() {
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
        /**
         * sendAbort only matters for a sent fast contactless request.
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
            override fun toString() = buildString {
                append("TransactionRequireSignature[")
                append(id)
                append(']')
            }
        }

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

        object StopTransaction: Action() {
            override fun toString() = "StopTransaction"
        }

        class SetUpdating(val message: String) : Action() {
            override fun toString() = "SetUpdating"
        }

        class UpdateRunCommand(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "UpdateRunCommand"
        }

        class UpdateSetInProgress(
            val commands: List<ParametrisedCommand>,
            val context: DatecsSoftwareUpdater.UpdateContext
        ) : Action() {
            override fun toString() = "UpdateSetInProgress"
        }

        class UpdateSetFailed(val error: UpdateReaderError) : Action() {
            override fun toString() = "UpdateSetFailed"
        }

        object UpdateSetBatch : Action() {
            override fun toString() = "UpdateSetBatch"
        }

        object UpdateRestart : Action() {
            override fun toString() = "UpdateRestart"
        }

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
     * Cancels the matching transaction in the way its stage allows. Where nothing is pending on
     * the reader, it declines at once. Where a text or command is in flight, the reason is stored
     * and applied when the answer arrives. Once the reader runs the transaction, the state goes to
     * TransactionCanceling or an app-side PIN cancel, and entering either sends CANCEL_TX.
     * Signature collection becomes SignatureCanceled. Other states and ids are ignored.
     */
    private fun reduce(
        current: ReaderState,
        transaction: Action.CancelTransaction,
    ): ReaderState {
        var state = current
        if (current is TransactionReaderStates && current.transaction.id == transaction.transactionId) {
            state = when (current) {
                is DatecsReader.State.TransactionStarted -> DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = null,
                    reason = transaction.reason,
                    showFailureMessage = true,
                )

                is DatecsReader.State.ShowingWaitingForInstallmentMessage -> DatecsReader.State.ShowingWaitingForInstallmentMessage(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    options = current.options,
                    message = current.message,
                    failure = transaction.reason,
                )

                is DatecsReader.State.WaitingForInstallment -> DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = null,
                    reason = transaction.reason,
                )

                is DatecsReader.State.WaitingForGratuity -> DatecsReader.State.CancelGratuityRequested(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    requestType = current.requestType,
                    maxPercentage = current.maxPercentage,
                    allowCents = current.allowCents,
                    reason = transaction.reason,
                )

                is DatecsReader.State.ShowingGratuityErrorMessage -> DatecsReader.State.ShowingGratuityErrorMessage(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    requestType = current.requestType,
                    maxPercentage = current.maxPercentage,
                    allowCents = current.allowCents,
                    error = current.error,
                    message = current.message,
                    failure = transaction.reason,
                )

                is DatecsReader.State.GratuityErrorMessageShown -> DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = null,
                    reason = transaction.reason,
                    showFailureMessage = true,
                )

                is DatecsReader.State.FetchDescriptorsBatch -> DatecsReader.State.FetchDescriptorsCanceled(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = transaction.reason,
                )

                is DatecsReader.State.HasDescriptors -> DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = null,
                    reason = transaction.reason,
                    showFailureMessage = true,
                )

                is DatecsReader.State.TransactionFetchingCardState -> DatecsReader.State.TransactionFetchingCardState(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    descriptors = current.descriptors,
                    context = current.context,
                    command = current.command,
                    scheduledFailure = transaction.reason,
                )

                is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionInitializing(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    descriptors = current.descriptors,
                    context = current.context,
                    command = current.command,
                    scheduledFailure = transaction.reason,
                )

                is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = transaction.reason,
                    showFailureMessage = false,
                )

                is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = transaction.reason,
                    showFailureMessage = false,
                )

                is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntranceCanceledByApp(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = current.digits,
                    descriptors = current.descriptors,
                    context = current.context,
                )

                is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.OnlinePinEntranceCanceledByApp(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = current.digits,
                    transactionConfig = current.transactionConfig,
                )

                is DatecsReader.State.SignatureCollecting -> DatecsReader.State.SignatureCanceled(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    merchantInfo = current.merchantInfo,
                    payload = current.payload,
                )

                is DatecsReader.State.GratuityTypeNotSupported -> DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = null,
                    reason = transaction.reason,
                    showFailureMessage = true,
                )

                else -> current
            }
        }
        return state
    }

    /**
     * From Configured or WaitingForAmount, shows the ready text; a repeat while switching is
     * ignored.
     */
    private fun reduce(
        current: ReaderState,
        ready: Action.SetReady,
    ): ReaderState = when (current) {
        is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToReady(
            current.info,
            current.stats,
            current.configuration,
            ready.message,
        )

        is DatecsReader.State.WaitingForAmount -> DatecsReader.State.SwitchingToReady(
            current.info,
            current.stats,
            current.configuration,
            ready.message,
        )

        is DatecsReader.State.SwitchingToReady,
        is DatecsReader.State.SwitchingToWaitingForAmount,
        -> current

        else -> throwIfConnected(current, ready)
    }

    /**
     * Starts from Configured or Ready; a repeat while switching is ignored.
     */
    private fun reduce(
        current: ReaderState,
        amount: Action.SetWaitingForAmount,
    ): ReaderState = when (current) {
        is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToWaitingForAmount(
            current.info,
            current.stats,
            current.configuration,
            amount.message,
        )

        is DatecsReader.State.Ready -> DatecsReader.State.SwitchingToWaitingForAmount(
            current.info,
            current.stats,
            current.configuration,
            amount.message,
        )

        is DatecsReader.State.SwitchingToReady,
        is DatecsReader.State.SwitchingToWaitingForAmount,
        -> current

        else -> throwIfConnected(current, amount)
    }

    /**
     * After completion, the stats are fetched again, battery first and then card presence, ending
     * in Configured.
     */
    private fun reduce(
        current: ReaderState,
        transaction: Action.StopTransaction,
    ): ReaderState = when (current) {
        is DatecsReader.State.TransactionCompleted -> DatecsReader.State.FetchingBatteryStats(
            current.info,
            current.configuration,
            current.stats,
        )

        else -> throwIfConnected(current, transaction)
    }

    /**
     * Ends the transaction after the thank-you or payment-canceled text. An approved transaction
     * that is still attached throws here; a detached one completes detached, which then
     * disconnects. Other states or ids are ignored.
     */
    private fun reduce(
        current: ReaderState,
        transaction: Action.CompleteTransaction,
    ): ReaderState {
        var result = current
        result = when (current) {
            is DatecsReader.State.ThankYouMessageShown -> {
                // A different transaction id leaves the state unchanged.
                if (current.transaction.id != transaction.transactionId) current else
                    DatecsReader.State.TransactionCompleted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                    )
            }

            is DatecsReader.State.PaymentCanceledMessageShown -> {
                if (current.transaction.id != transaction.transactionId) result else
                    DatecsReader.State.TransactionCompleted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                    )
            }

            is DatecsReader.State.TransactionApproved -> {
                if (current.transaction.id != transaction.transactionId) result else
                    if (!current.isDetachedFromReader) throw UnexpectedActionForState(
                        current,
                        transaction,
                    ) else {
                        DatecsReader.State.TransactionCompletedDetachedFromReader(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            current.payload,
                        )
                    }
            }

            else -> result
        }
        return result
    }

    /**
     * Updating starts only from Configured.
     */
    private fun reduce(current: ReaderState, updating: Action.SetUpdating): ReaderState =
        when (current) {
            is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToUpdating(
                current.info,
                current.stats,
                current.configuration,
                updating.message,
            )

            else -> throwIfConnected(current, updating)
        }

    /**
     * Stores the commands in an InProgress status with empty results, but only while UpdateStarted
     * is still Preparing. Another update state throws while connected, and states outside updating
     * are ignored.
     */
    private fun reduce(current: ReaderState, progress: Action.UpdateSetInProgress): ReaderState {
        var state = current
        if (current is ReaderState.Updating) {
            if (current is DatecsReader.State.UpdateStarted) {
                current.run {
                    if (stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) {
                        val statusProgress = DatecsSoftwareUpdater.Status.InProgress(
                            results = listOf(),
                            commands = progress.commands,
                            context = progress.context,
                        )

                        val s = stats.copy(
                            updateStatus = statusProgress,
                        )
                        state = DatecsReader.State.UpdateStarted(info, s, configuration)
                    }
                }
            } else {
                state = throwIfConnected(current, progress)
            }
        }
        return state
    }

    /**
     * Only UpdateStarted records the failure. Update states among UpdateReaderStates ignore it,
     * and the remaining Updating states throw while connected.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateSetFailed): ReaderState {
        var state = current
        if (current is ReaderState.Updating) {
            if (current is DatecsReader.State.UpdateStarted) {
                current.run {
                    state = DatecsReader.State.UpdateFailed(
                        info,
                        stats,
                        configuration,
                        failed.error,
                    )
                }
            } else if (current !is UpdateReaderStates) {
                state = throwIfConnected(current, failed)
            }
        }
        return state
    }

    /**
     * From UpdateStarted while still Preparing, an equal UpdateStarted is rebuilt; from
     * UpdateFailed, the update restarts in UpdateStarted with the same stats. Other states are
     * ignored.
     */
    private fun reduce(current: ReaderState, restart: Action.UpdateRestart): ReaderState {
        var state = current
        when (current) {
            is DatecsReader.State.UpdateStarted -> {
                state = current.run {
                    if (stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) {
                        DatecsReader.State.UpdateStarted(info, stats, configuration)
                    } else {
                        this
                    }
                }
            }

            is DatecsReader.State.UpdateFailed -> {
                current.run {
                    state = DatecsReader.State.UpdateStarted(info, stats, configuration)
                }
            }

            else -> Unit
        }
        return state
    }

    /**
     * Moves UpdateStarted to UpdateBatch, where commands run one at a time; other Updating states
     * throw while connected.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateSetBatch): ReaderState {
        var state = current
        if (current is ReaderState.Updating) {
            if (current is DatecsReader.State.UpdateStarted) {
                current.run {
                    state = DatecsReader.State.UpdateBatch(info, stats, configuration)
                }
            } else {
                state = throwIfConnected(current, batch)
            }
        }
        return state
    }

    /**
     * Stores the next update command, which is sent on entry to UpdateBatching.
     */
    private fun reduce(current: ReaderState, command: Action.UpdateRunCommand): ReaderState {
        var state = current
        if (current is ReaderState.Updating) {
            if (current is DatecsReader.State.UpdateBatch) {
                current.run {
                    state = DatecsReader.State.UpdateBatching(
                        info,
                        stats,
                        configuration,
                        command.command,
                    )
                }
            } else {
                state = throwIfConnected(current, command)
            }
        }
        return state
    }

    /**
     * The reboot command is sent on entry, and the transport drop that follows is expected.
     */
    private fun reduce(current: ReaderState, rebooting: Action.UpdateSetRebooting): ReaderState {
        var state = current
        if (current is ReaderState.Updating) {
            if (current is DatecsReader.State.UpdateBatch) {
                current.run {
                    state = DatecsReader.State.UpdateRebooting(
                        info,
                        stats,
                        configuration,
                        rebooting.command,
                    )
                }
            } else {
                state = throwIfConnected(current, rebooting)
            }
        }
        return state
    }

    /**
     * After the reboot drop, reconnecting makes mutate send Connect again.
     */
    private fun reduce(current: ReaderState, reconnect: Action.UpdateReconnect): ReaderState {
        var state = current
        if (current is ReaderState.Updating) {
            if (current is DatecsReader.State.UpdateApplying) {
                current.run {
                    state = DatecsReader.State.UpdateReconnecting(info, stats, configuration)
                }
            } else {
                state = throwIfConnected(current, reconnect)
            }
        }
        return state
    }

    // The update flow got timeout and we must force this reader to disconnect.
    private fun reduce(current: ReaderState, timeout: Action.UpdateRebootTimeout): ReaderState {
        var state = current
        if (state is UpdateReaderStates.Rebooting) {
            state = DatecsReader.State.Disconnecting
        }
        return state
    }

    /**
     * Continues the transaction after a reader message: TransactionMessageFromReader returns to
     * TransactionInitialized with the new transaction info, and other states are ignored.
     */
    private fun reduce(
        current: ReaderState,
        transaction: Action.UpdateTransaction,
    ): ReaderState {
        var result: ReaderState = current
        if (current is DatecsReader.State.TransactionMessageFromReader) {
            current.run {
                result = DatecsReader.State.TransactionInitialized(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction.transaction,
                    descriptors = descriptors,
                    context = context,
                )
            }
        }
        return result
    }

    // The reader's action types, which describe the work the reader is asked to do, and the
    // errors raised when an action or response does not fit the current state.

}
