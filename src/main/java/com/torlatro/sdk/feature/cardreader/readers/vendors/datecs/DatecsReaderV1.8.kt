package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

class DatecsReaderV1(
    peripheral: Peripheral,
    name: String,
    private val eventsLoop: EventsLoop = EventsLoop.readers,
    private val transport: ReaderV1Transport = ReaderV1TransportImpl(peripheral.address),
    state: DatecsReader.State = DatecsReader.State.Initial,
) : DatecsReader {
    /**
     * Supplies the numbers attached to commands built here.
     */
    private val sequence = SequenceNumberImpl()

    // Each reduce overload maps one action onto the next reader state.
    private fun reduce(current: ReaderState, timeout: Action.CommandTimeout): ReaderState = when (current) {
        is State.TransactionAuthBatchWaiting -> if (current.approvedPayload != null) State.TransactionAuthFastContactlessCommandFailed(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig) else State.Disconnecting
        is State.DisplayApprovedMessage -> if (current.isFastContactlessTx) State.TransactionAuthFcDisplayApprovedMessageFailed(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload) else State.Disconnecting
        is ReaderState.Disconnected, is UpdateReaderStates.Rebooting -> current
        else -> State.Disconnecting
    }

    /**
     * A command that never left the device is handled exactly like a timeout.
     */
    private fun reduce(current: ReaderState, sent: Action.CommandNotSent): ReaderState = when (current) {
        is State.TransactionAuthBatchWaiting -> if (current.approvedPayload != null) State.TransactionAuthFastContactlessCommandFailed(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig) else State.Disconnecting
        is State.DisplayApprovedMessage -> if (current.isFastContactlessTx) State.TransactionAuthFcDisplayApprovedMessageFailed(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload) else State.Disconnecting
        is ReaderState.Disconnected, is UpdateReaderStates.Rebooting -> current
        else -> State.Disconnecting
    }

    private fun reduce(current: ReaderState, start: Action.ConfigurationStart): ReaderState = when (current) {
        is State.NotConfigured -> State.ConfigurationStarting(current.info, start.message, start.context)
        else -> current
    }

    private fun reduce(current: ReaderState, batch: Action.ConfigurationBatch): ReaderState = when (current) {
        is State.ConfigurationStarted -> State.ConfigurationBatch(current.info, current.configurationContext, batch.commands, emptyList(), batch.context)
        is State.ConfigurationResult -> State.ConfigurationBatch(current.info, current.configurationContext, batch.commands, emptyList(), batch.context)
        else -> current
    }

    private fun reduce(current: ReaderState, result: Action.ConfigurationBatchResult): ReaderState = when (current) {
        is State.ConfigurationBatch -> State.ConfigurationResult(
            current.info,
            current.configurationContext,
            result.result,
            result.context
        )
        else -> throwIfConnected(current, result)
    }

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
     * A failure from any active configuration step moves to ConfigurationFailing; all other states
     * ignore it.
     */
    private fun reduce(current: ReaderState, failed: Action.ConfigurationFailed): ReaderState = when (current) {
        is State.ConfigurationStarted -> State.ConfigurationFailing(current.info, failed.error, failed.message)
        is State.ConfigurationBatch -> State.ConfigurationFailing(current.info, failed.error, failed.message)
        is State.ConfigurationCommunicationFinished -> State.ConfigurationFailing(current.info, failed.error, failed.message)
        is State.ConfigurationResult -> State.ConfigurationFailing(current.info, failed.error, failed.message)
        else -> current
    }

    private fun reduce(current: ReaderState, done: Action.ConfigurationDone): ReaderState = when (current) {
        is State.ConfigurationCommunicationFinished -> State.FetchUpdateDescriptors(current.info, done.configuration)
        is State.ConfigurationStarted -> State.FetchUpdateDescriptors(current.info, done.configuration)
        else -> current
    }

    private fun reduce(current: ReaderState, state: Action.SetNotConfiguredState): ReaderState = when (current) {
        is State.ConfigurationFailed -> State.NotConfigured(current.info)
        else -> throwIfConnected(current, state)
    }

    /**
     * An invalid transport overrides every state, including Disconnected.
     */
    private fun reduce(current: ReaderState, transport: Action.InvalidTransport): ReaderState = State.Invalid

    private fun reduce(current: ReaderState, batch: Action.UpdateDescriptorsBatch): ReaderState = when (current) {
        is State.FetchUpdateDescriptors -> State.FetchUpdateDescriptorsBatch(current.info, current.configuration, batch.commands, emptyList(), batch.context)
        else -> throwIfConnected(current, batch)
    }

    private fun reduce(current: ReaderState, done: Action.UpdateDescriptorsDone): ReaderState = when (current) {
        is State.FetchUpdateDescriptors -> State.FetchingBatteryStats(current.info, current.configuration, CardReaderStats.create(status = done.status))
        is State.FetchUpdateDescriptorsBatch -> State.FetchingBatteryStats(current.info, current.configuration, CardReaderStats.create(status = done.status))
        else -> throwIfConnected(current, done)
    }

    private fun reduce(current: ReaderState, failed: Action.UpdateDescriptorsFailed): ReaderState = when (current) {
        is State.FetchUpdateDescriptors -> State.ConfigurationFailing(current.info, failed.error, failed.message)
        is State.FetchUpdateDescriptorsBatch -> State.ConfigurationFailing(current.info, failed.error, failed.message)
        else -> throwIfConnected(current, failed)
    }

    private fun reduce(current: ReaderState, transaction: Action.StartTransaction): ReaderState = when (current) {
        is State.Ready -> State.TransactionStarted(current.info, current.stats, current.configuration, transaction.transaction)
        is State.WaitingForAmount -> State.TransactionStarted(current.info, current.stats, current.configuration, transaction.transaction)
        is State.UpdateStarted -> State.TransactionStarted(current.info, current.stats, current.configuration, transaction.transaction)
        is State.UpdateFailed -> State.TransactionStarted(current.info, current.stats, current.configuration, transaction.transaction)
        is State.UpdateBatch -> State.TransactionStarted(current.info, current.stats, current.configuration, transaction.transaction)
        is State.UpdateBatching -> State.UpdateBatching(current.info, current.stats, current.configuration, current.command, transaction.transaction)
        else -> throwIfConnected(current, transaction)
    }

    private fun reduce(current: ReaderState, batch: Action.DescriptorFetcherBatch): ReaderState = when (current) {
        is State.HasFinalAmount -> State.FetchDescriptorsBatch(current.info, current.stats, current.configuration, current.transaction, batch.commands, emptyList())
        else -> throwIfConnected(current, batch)
    }

    private fun reduce(current: ReaderState, failed: Action.DescriptorFetcherFailed): ReaderState = when (current) {
        is State.HasFinalAmount -> State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, failed.reason)
        else -> throwIfConnected(current, failed)
    }

    private fun reduce(current: ReaderState, descriptors: Action.SetHasDescriptors): ReaderState = when (current) {
        is State.FetchDescriptorsCanceled -> State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, current.reason)
        is State.FetchDescriptorsBatch -> State.HasDescriptors(current.info, current.stats, current.configuration, current.transaction, descriptors.descriptors)
        else -> throwIfConnected(current, descriptors)
    }

    private fun reduce(current: ReaderState, gratuity: Action.RequestGratuity): ReaderState = when {
        // A request for another transaction, or one arriving outside a transaction state, leaves
        // the state unchanged.
        current is TransactionReaderStates && current.transaction.id == gratuity.transaction.id -> when {
            // Only the Total, Extra and Percent request types can be shown on this reader. Any
            // other type becomes GratuityTypeNotSupported rather than an error, so the transaction
            // keeps its state data.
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
            // Each type declares the lowest reader software it needs. For example, a reader
            // reporting version code 5 against a minPAVersionCode of 6 gets
            // GratuityTypeNotSupported.
            current.info.software.softwareVersionCode < gratuity.requestType.minPAVersionCode -> State.GratuityTypeNotSupported(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents
            )
            // The sequence number is taken only once a command is actually built, so rejected or
            // ignored gratuity requests never advance it. Running this reducer again for the same
            // action would use up a second number.
            current is State.TransactionStarted -> State.WaitingForGratuity(current.info, current.stats, current.configuration, gratuity.transaction, gratuity.requestType, gratuity.maxPercentage, gratuity.allowCents, gratuity.command.toCroneCommand(sequence.nextValue()))
            // After an error message is shown, the same request can be sent again with a fresh
            // sequence number.
            current is State.GratuityErrorMessageShown -> State.WaitingForGratuity(current.info, current.stats, current.configuration, gratuity.transaction, gratuity.requestType, gratuity.maxPercentage, gratuity.allowCents, gratuity.command.toCroneCommand(sequence.nextValue()))
            // A declined, failing or completed transaction ignores a late gratuity request instead
            // of treating it as out of order.
            current is State.TransactionDeclined, current is TransactionReaderStates.Failing, current is TransactionReaderStates.Completed -> current
            else -> throwIfConnected(current, gratuity)
        }
        else -> current
    }

    private fun reduce(current: ReaderState, gratuity: Action.CancelGratuity): ReaderState = when {
        // A cancellation is accepted only after one has been requested for the same transaction
        // id.
        current is State.CancelGratuityRequested && current.transaction.id == gratuity.id -> {
            current.transaction.gratuity
            State.CancelingGratuity(current.info, current.stats, current.configuration, current.transaction, current.requestType, current.maxPercentage, current.allowCents, gratuity.reason)
        }
        else -> throwIfConnected(current, gratuity)
    }

    private fun reduce(current: ReaderState, gratuity: Action.FailGratuity): ReaderState = when {
        // A gratuity failure declines the transaction whether it arrives before or after the
        // gratuity was provided, as long as the id matches.
        current is State.TransactionStarted && current.transaction.id == gratuity.id -> State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, gratuity.reason)
        current is State.GratuityProvided && current.transaction.id == gratuity.id -> State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, gratuity.reason)
        else -> throwIfConnected(current, gratuity)
    }
}
