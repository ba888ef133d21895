package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod

/**
 * Maps reader responses onto the next ReaderState. Each handler returns either a new state or the
 * current one.
 */
internal class DatecsReaderV2(
    serial: String,
    override val name: String,
    override val color: ReaderColor,
) : DatecsReader, MultiTransportReader {

    /**
     * Source of sequence numbers; the response handlers match replies to commands by sequence.
     */
    private val sequence = SequenceNumberImpl()

    /**
     * Starts in Start with the given serial; the reader's identity is only filled in once device
     * info arrives.
     */
    override val state: com.torlatro.sdk.commons.state.State<ReaderState> =
        com.torlatro.sdk.commons.state.State(DatecsReader.State.Start(serial))

    /**
     * Extends AssertionError, so handlers that catch Exception do not catch it.
     */
    class UnexpectedResponseForState(state: ReaderState, command: CroneCommand): AssertionError("Command $command is not expected in state $state")

    /**
     * A response counts only when a command is outstanding and its sequence number matches; a
     * missing command or a mismatched response leaves the state unchanged, so stale or
     * out-of-order replies never add to the results.
     */
    private fun onFetchDescriptorsResponse(current: DatecsDescriptorsFetcherStates, command: CroneCommand?, response: CroneCommand): ReaderState = when {
        command == null || command.sequence != response.sequence ->
            current
        // Each matched response appends its raw bytes, so results grows by one entry per answered
        // command in the batch.
        current is DatecsReader.State.FetchDescriptorsBatch ->
            DatecsReader.State.FetchDescriptorsBatch(current.info, current.stats, current.configuration, current.transaction, current.commands, current.results + response.rawData())
        // A matched response after cancellation ends the fetch as TransactionDeclined with the
        // cancel reason, instead of recording the data.
        current is DatecsReader.State.FetchDescriptorsCanceled ->
            DatecsReader.State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, current.reason)
        else -> current
    }

    private fun onDisplayText(current: ReaderState, command: CroneCommand): ReaderState {
        // A failed display is only recoverable from ConfigurationStarting, and only when resetting
        // is enabled; the reader status is carried into Resetting. Every other state disconnects.
        if (command.status != 0) {
            return if (current is DatecsReader.State.ConfigurationStarting && isResettingAfterDisplayTextFailureEnabled()) {
                DatecsReader.State.Resetting(command.status)
            } else {
                DatecsReader.State.Disconnecting
            }
        }
        // A successful display acknowledgement moves each transitional "showing" or "switching"
        // state to its settled counterpart. Any other state is returned unchanged.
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
                    stopReason = current.reason,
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
                // A pending failure takes precedence over the gratuity error: the transaction is
                // declined instead of showing the error as settled.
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
                // As with the gratuity message, a pending failure declines the transaction instead
                // of waiting for installment selection.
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
     * Uses the same sequence matching as the descriptor fetch; only matched responses append to
     * results.
     */
    private fun onFetchUpdateDescriptorsResponse(current: DatecsReader.State.FetchUpdateDescriptorsBatch, command: CroneCommand?, response: CroneCommand): ReaderState = when {
        command == null || command.sequence != response.sequence ->
            current
        else ->
            DatecsReader.State.FetchUpdateDescriptorsBatch(current.info, current.configuration, current.commands, current.results + response.rawData(), current.context)
    }

    /**
     * Uses the same sequence matching; unmatched responses leave the batch as is.
     */
    private fun onConfigurationResponse(current: DatecsReader.State.ConfigurationBatch, command: CroneCommand?, response: CroneCommand): ReaderState {
        return when {
            command == null || command.sequence != response.sequence ->
                current
            else ->
                DatecsReader.State.ConfigurationBatch(current.info, current.configurationContext, current.commands, current.results + response.rawData(), current.context)
        }
    }

    private fun onDeviceInfo(current: ReaderState, command: CroneCommand): ReaderState {
        // A failed status, or a missing serial, capabilities or software, makes the reader
        // Invalid, whatever the current state.
        if (command.status != 0) {
            return DatecsReader.State.Invalid
        }
        val info = command.toDeviceInfo()
        if (info.serial == null || info.capabilities == null || info.software == null) {
            return DatecsReader.State.Invalid
        }

        // From Unknown, device info builds the reader's identity. While collecting stats, it only
        // supplies the battery state before moving on to card presence. Other states ignore it.
        return when (current) {
            is DatecsReader.State.Unknown -> {
                // The third flag is always true and firmware updates are always reported as
                // unavailable, whatever the device reports.
                val capabilities = with(info.capabilities) {
                    ReaderCapabilities(hasMagstripe, hasContactless, true, isIntegratedReader, firmwareCanBeUpdated = false)
                }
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

    private fun onPinDigitEntered(current: ReaderState, command: CroneCommand): ReaderState = when {
        // A digit response must carry exactly one byte; anything else, or a failed status,
        // disconnects.
        command.status != 0 || command.size != 1 -> DatecsReader.State.Disconnecting
        else -> {
            // The state is rebuilt with the new digit and all other fields kept. Receiving a digit
            // outside the four PIN-entry states throws.
            val digit = command.get(0)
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

    private fun onInitTransaction(current: ReaderState, command: CroneCommand): ReaderState =
        when {
            // This response is only valid while initializing; any other state is treated as a
            // protocol error and throws.
            current !is DatecsReader.State.TransactionInitializing ->
                throw UnexpectedResponseForState(current, command)

            // A failed status is checked before a scheduled failure, so a reader-side init failure
            // wins over a cancellation queued during init.
            command.status != 0 ->
                DatecsReader.State.TransactionInitializationFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                )

            // A cancellation requested while initialization was in flight is applied now that the
            // reader has answered. It does not require online authorisation.
            current.scheduledFailure != null ->
                DatecsReader.State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.scheduledFailure,
                    onlineAuthRequired = false,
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

    private fun onOnlineAuthRequired(current: ReaderState, response: CroneCommand): ReaderState {
        // A failed status disconnects instead of confirming.
        if (response.status != 0) {
            return DatecsReader.State.Disconnecting
        }
        // All four confirming states lead to TransactionConfirmedByReader. The history restarts
        // with just this response, and the CVM and payment method are read from it.
        return when (current) {
            is DatecsReader.State.TransactionInitialized ->
                DatecsReader.State.TransactionConfirmedByReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction.mutate(response.toCvm()),
                    descriptors = current.descriptors,
                    paymentMethod = response.toPaymentMethod(),
                    history = listOf(response.rawData()),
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
                    history = listOf(response.rawData()),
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
                    history = listOf(response.rawData()),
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
                    history = listOf(response.rawData()),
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

    private fun onDeviceCvmRequired(current: ReaderState, command: CroneCommand): ReaderState {
        // Unlike most handlers, a failed status here keeps the current state instead of
        // disconnecting.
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

    private fun onDisplayCheckValue(current: ReaderState, command: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.NonceShared ->
                if (command.status != 0) DatecsReader.State.PairingFailed
                else DatecsReader.State.DisplayingCheckValue

            else ->
                current
        }

    /**
     * Pairing advances PairingStarted -> ConfirmShared -> NonceShared -> DisplayingCheckValue, and
     * CheckValueConfirmed -> PairingFinished. A response in any other state is ignored, and a
     * failed status at any step gives PairingFailed.
     */
    private fun onNonceShared(current: ReaderState, command: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.ConfirmShared ->
                if (command.status != 0) {
                    DatecsReader.State.PairingFailed
                } else {
                    // Copies the command payload into a byte array
                    val bytes = ByteArray(command.size)
                    // Assumes asSequence yields exactly size bytes; a longer sequence would index
                    // past the array.
                    command.asSequence().forEachIndexed { index, byte -> bytes[index] = byte }
                    DatecsReader.State.NonceShared(bytes)
                }

            else ->
                current
        }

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

    private fun onFinalizeBonding(current: ReaderState, command: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.CheckValueConfirmed ->
                if (command.status != 0) DatecsReader.State.PairingFailed
                else DatecsReader.State.PairingFinished

            else ->
                current
        }

    /**
     * If the reader cancelled the online PIN, auth is still required but marked allowNotHandled. A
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
                    history = listOf(response.rawData()),
                )

            is DatecsReader.State.OnlinePinEntranceCanceledByReader ->
                DatecsReader.State.TransactionAuthRequired(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    history = listOf(response.rawData()),
                    allowNotHandled = true,
                )

            is DatecsReader.State.TransactionValidating,
            is DatecsReader.State.TransactionValidated ->
                current

            else ->
                throw UnexpectedResponseForState(current, response)
        }

    /**
     * The response is always appended to events, whatever its status. Commands and results are
     * carried over unchanged.
     */
    private fun onOnlineAuthResponse(current: DatecsReader.State.TransactionAuthBatch, command: CroneCommand, response: CroneCommand): ReaderState =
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
}
