package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.DatecsReaderTransportNavigator
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

/**
 * Reducer-style state machine for one reader: each reduce overload maps the current ReaderState
 * and one Action to the next state, and actions that don't fit the current state either leave it
 * unchanged or go through throwIfConnected.
 */
@Suppress("TooManyFunctions")
class DatecsReaderV2(
    peripheral: Peripheral,
    name: String,
    color: ReaderColor,
    state: State<ReaderState>,
    navigator: DatecsReaderTransportNavigator,
    private val loop: EventsLoop = EventsLoop.readers,
    transport: ReaderV2Transport = ReaderV2TransportImpl(peripheral.address, loop),
    initialState: DatecsReader.State = DatecsReader.State.Initial,
) : DatecsReader, MultiTransportReader {

    /**
     * Log output is tagged with the peripheral address, so lines from several connected readers
     * can be told apart.
     */
    private val logger: Log = provider.boundary<DatecsReaderV2> { Loggers.Readers[Uuid(peripheral.address)] }

    private val state: State<ReaderState> = state

    @Suppress("LongParameterList", "LongMethod")
    private fun reduce(current: ReaderState, request: Action.Request): ReaderState {
        // Requests never change state here; they only decide whether the command goes out. The
        // pairing steps are gated so they can only run in order: Unauthorized, PairingStarted,
        // ConfirmShared, NonceShared, then CheckValueConfirmed.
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
        // The state is returned unchanged even when the command was dropped.
        return current
    }

    /**
     * reified is needed so that `current !is T` can check the runtime type; a dropped command is
     * only logged at debug level and never reported to the caller.
     */
    private inline fun <reified T : ReaderState> doSendIfInState(current: ReaderState, command: ReaderCommand) {
        if (current !is T) {
            logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            return
        }
        doSend(command)
    }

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
            response.response.isValid() -> {
                var next = current
                // An unknown code is logged as an error and leaves the state as it was.
                when (response.response.command) {
                    257 -> next = onDeviceInfo(current, response.response)
                    258 -> next = onCardStatus(current, response.response)
                    1025 -> next = onInitTransaction(current, response.response)
                    1027 -> next = onTransactionCanceled(current, response.response)
                    1029 -> next = onCaptureGratuity(current, response.response)
                    1153 -> next = onOnlineAuthRequired(current, response.response)
                    1154 -> next = onTransactionCompleted(current, response.response)
                    1155 -> next = onOnlinePinCompleted(current, response.response)
                    1178 -> next = onPinEntranceStarted(current, response.response)
                    1180 -> next = onPinEntranceCanceled(current, response.response)
                    1183 -> next = onPinDigitEntered(current, response.response)
                    1281 -> next = onDisplayText(current, response.response)
                    2049 -> next = onStartPairing(current, response.response)
                    2050 -> next = onConfirmShared(current, response.response)
                    2051 -> next = onNonceShared(current, response.response)
                    2052 -> next = onDisplayCheckValue(current, response.response)
                    2053 -> next = onFinalizeBonding(current, response.response)
                    32932 -> next = onCompletePairing(current, response.response)
                    // Inserted, swiped and contactless-read events share one handler and differ
                    // only in the presence value passed.
                    33171 -> next = onCardPresented(current, CardPresenceState.CardInserted)
                    33172 -> next = onCardRemoved(current, response.response)
                    33173 -> next = onCardPresented(current, CardPresenceState.CardSwiped)
                    33174 -> next = onCardPresented(current, CardPresenceState.CtlsCardRead)
                    33182 -> next = onDeviceCvmRequired(current, response.response)
                    33185 -> next = onTryOtherCard(current, response.response)
                    33186 -> next = onTryOtherInterface(current, response.response)
                    33431 -> next = onChargeStateChanged(current, true)
                    33432 -> next = onChargeStateChanged(current, false)
                    else -> logger.e("Unknown command received: ${response.response}")
                }
                next
            }

            else -> {
                logger.d("Not valid command received: ${response.response}")
                // Any response that fails isValid() outside a batch state tears the connection
                // down.
                DatecsReader.State.Disconnecting
            }
        }
    }

    /**
     * Encryption set before pairing moves to key verification. After pairing finishes, the
     * transport is switched to the new encryption before the state leaves PairingFinished. In
     * every other state the key is ignored.
     */
    private fun reduce(current: ReaderState, encryption: Action.SetEncryption) = when (current) {
        is DatecsReader.State.Unauthorized -> DatecsReader.State.VerifyKey(encryption.encryption)
        is DatecsReader.State.PairingFinished -> {
            setTransportEncryption(encryption.encryption)
            DatecsReader.State.Unknown
        }

        else -> current
    }

    /**
     * Only an Unauthorized reader becomes Invalid; every other state goes through
     * throwIfConnected.
     */
    private fun reduce(current: ReaderState, invalid: Action.SetKeyIsInvalid) = when (current) {
        is DatecsReader.State.Unauthorized -> DatecsReader.State.Invalid
        else -> throwIfConnected(current, invalid)
    }

    /**
     * A timeout normally disconnects. A fast contactless transaction that already holds an
     * approved payload, or is showing the approved message, goes to a failed state that keeps the
     * transaction data instead.
     */
    @Suppress("LongMethod")
    private fun reduce(current: ReaderState, timeout: Action.CommandTimeout) = when (current) {
        is DatecsReader.State.TransactionAuthBatchWaiting -> when (current.approvedPayload) {
            // With no approved payload there is nothing to recover, so the reader disconnects.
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
     * Same outcomes as the CommandTimeout reducer; the two have to be kept in step.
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
     * Configuration only starts from NotConfigured; a repeated start while configuring is ignored.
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
     * A new batch can follow the start or the previous batch's result. Its collected responses
     * always start empty, so earlier results are not carried over.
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
     * Failure is accepted from any of the four configuration states. Outside them it is ignored
     * rather than passed to throwIfConnected.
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
     * Only valid right after a batch result; later calls are ignored.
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
     * Done can also come straight from ConfigurationStarted when no batch was run. Both paths go
     * on to fetching update descriptors with the final configuration.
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
     * A batch result outside an active batch goes through throwIfConnected.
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
     * Only a failed configuration can be reset to NotConfigured, and the reader info is kept.
     */
    @Suppress("LongMethod")
    private fun reduce(current: ReaderState, state: Action.SetNotConfiguredState) = when (current) {
        is DatecsReader.State.ConfigurationFailed -> DatecsReader.State.NotConfigured(current.info)
        else -> throwIfConnected(current, state)
    }

    /**
     * The response list starts empty for each descriptor batch.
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
     * Done is accepted with or without a batch having run. The stats carry only the update status;
     * the first two values stay null until battery stats are fetched.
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
     * A descriptor fetch failure ends in the same ConfigurationFailing state as a configuration
     * failure.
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

}
