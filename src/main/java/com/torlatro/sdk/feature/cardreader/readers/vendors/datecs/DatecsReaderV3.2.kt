package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo

/**
 * Maps Crone replies to ReaderState transitions. Each handler computes the next state from the
 * current state and the reply, and states it does not handle are mostly returned unchanged.
 */
class DatecsReaderV3(
    private val name: String,
    private val color: ReaderColor,
    private val sequence: SequenceNumberImpl,
    private val state: com.torlatro.sdk.commons.state.State<ReaderState>,
) : DatecsReader, MultiTransportReader {

    /**
     * The reply counts only with status 0 and exactly one payload byte. Any other reply sends the
     * reader to Disconnecting, whatever the current state.
     */
    private fun onCardStatus(current: ReaderState, response: CroneCommand) =
        if (response.status == 0 && response.size == 1)
            /**
             * Only a byte value of 1 means a card is inserted. Every other value, 0 included, is
             * taken as NotPresented.
             */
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
                            // Card presence is the last stat fetched after battery (see
                            // onDeviceInfo), so this reply completes the reader's configuration.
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
     * The charging flag is stored only in Ready and WaitingForAmount. In any other state the
     * change is not recorded and the stats keep the old value.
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
     * Pairing runs PairingStarted → ConfirmShared → NonceShared → DisplayingCheckValue →
     * CheckValueConfirmed → PairingFinished. A non-zero status at any step ends in PairingFailed,
     * and replies arriving in other states are ignored.
     */
    private fun onCompletePairing(current: ReaderState, command: CroneCommand) =
        when (current) {
            is DatecsReader.State.DisplayingCheckValue ->
                when (command.status) {
                    // Only statuses 0, 18 and 9 are told apart. Any other status fails pairing.
                    0 -> DatecsReader.State.CheckValueConfirmed
                    18 -> DatecsReader.State.CheckValueRejected
                    9 -> DatecsReader.State.CheckValueTimeout
                    else -> DatecsReader.State.PairingFailed
                }

            else -> current
        }

    /**
     * Replies are matched to the pending command by sequence number. With no pending command, or a
     * stale sequence, the state is returned unchanged, so results hold only replies to commands of
     * this batch, in arrival order.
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

    private fun onConfirmShared(current: ReaderState, command: CroneCommand) =
        when (current) {
            is DatecsReader.State.PairingStarted -> when (command.status) {
                // Copies the payload into a new array of command.size bytes. asSequence() must
                // yield no more than size bytes.
                0 -> DatecsReader.State.ConfirmShared(
                    ByteArray(command.size).also { bytes -> command.asSequence().forEachIndexed { index, byte -> bytes[index] = byte } }
                )
                else -> DatecsReader.State.PairingFailed
            }

            else -> current
        }

    /**
     * Only a status-0 reply raises the OnDeviceCVMRequired message. Other statuses leave the state
     * as it is.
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
                        // A repeated notice while the same message is active returns the same
                        // instance, so nothing changes.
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
     * A non-zero status, or a missing serial, capabilities or software, makes the reader Invalid
     * from any state.
     */
    private fun onDeviceInfo(current: ReaderState, command: CroneCommand) =
        if (command.status == 0)
            command.toDeviceInfo().let { info ->
                if (info.serial != null && info.capabilities != null && info.software != null)
                    // In FetchingBatteryStats only the battery state is taken from this reply. The
                    // other fields are ignored.
                    when (current) {
                        is DatecsReader.State.FetchingBatteryStats ->
                            DatecsReader.State.FetchingCardPresenceStats(
                                info = current.info,
                                configuration = current.configuration,
                                stats = current.stats.copy(batteryState = info.batteryState)
                            )

                        is DatecsReader.State.Unknown -> {
                            // The third and fifth flags are fixed here rather than read from the
                            // device.
                            val capabilities = ReaderCapabilities(
                                info.capabilities.hasMagstripe,
                                info.capabilities.hasContactless,
                                true,
                                info.capabilities.isIntegratedReader,
                                false
                            )
                            // The model is always DatecsV3. Name and color come from the
                            // constructor, not the device.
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
     * The reply's status is never read. Any display-screen reply moves each pending show/switch
     * state to its shown counterpart, and other states stay as they are.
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
     * A non-zero status disconnects the reader. The exception is ConfigurationStarting with
     * isResettingAfterDisplayTextFailureEnabled(), which resets and carries the status.
     */
    private fun onDisplayText(current: ReaderState, command: CroneCommand) =
        if (command.status == 0)
            when (current) {
                is DatecsReader.State.ConfigurationFailing ->
                    DatecsReader.State.ConfigurationFailed(current.info, current.error)

                is DatecsReader.State.ShowingGratuityErrorMessage ->
                    if (current.failure != null)
                        // A failure recorded while the gratuity error was on screen takes
                        // precedence, and the transaction is declined instead.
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
                        // Mirrors the gratuity case: a recorded failure declines the transaction
                        // instead of waiting for an installment choice.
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
                DatecsReader.State.Resetting(command.status)
            else
                DatecsReader.State.Disconnecting

    /**
     * Same sequence matching as onConfigurationResponse. For a canceled fetch, the first matching
     * reply ends the transaction as declined with the cancel reason, and nothing more is
     * collected.
     */
    private fun onFetchDescriptorsResponse(
        current: DatecsDescriptorsFetcherStates,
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
     * Final pairing step. It is accepted only after the check value was confirmed.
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
     * Only a failed init matters here. It produces GratuityProvided with a zero value and
     * GeneralError so the flow can continue. Status 0 keeps waiting for the entry.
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
     * Only TransactionInitializing expects this reply. Any other state throws
     * UnexpectedResponseForState.
     */
    private fun onInitTransaction(current: ReaderState, command: CroneCommand) =
        if (current is DatecsReader.State.TransactionInitializing)
            if (command.status == 0)
                /**
                 * A failure scheduled while the init command was in flight is applied now. The
                 * transaction is canceled instead of initialized.
                 */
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

    private fun onNonceShared(current: ReaderState, command: CroneCommand) =
        when (current) {
            is DatecsReader.State.ConfirmShared ->
                when (command.status) {
                    // NonceShared is passed as the state to reach after requesting brightness
                    // level 100.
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
     * Extends AssertionError, so it is an Error rather than an Exception, and a catch (e:
     * Exception) block will not stop it.
     */
    class UnexpectedResponseForState(state: ReaderState, command: CroneCommand) :
        AssertionError("Command $command is not expected in state $state")
}
