package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

// Private reducers that turn each incoming action into the next reader state, or hand the
// action to throwIfConnected when the current state does not accept it.
internal class DatecsReaderV2(
    private val sequence: SequenceNumberImpl
) : DatecsReader, MultiTransportReader {

    /**
     * A transaction can start from Ready and from any update state except UpdateBatching. There
     * the batch keeps its pending command and only records the transaction, so the running update
     * is not interrupted.
     */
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
     * Descriptors are fetched only after the final amount is known. The batch starts with the
     * action's commands and an empty results list.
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
     * A failed descriptor fetch declines the transaction with the fetcher's reason.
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
     * Only a fetch batch or a canceled fetch can finish with descriptors; any other state goes to
     * throwIfConnected.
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
     * Requests for another transaction id, or arriving while the reader is in no transaction
     * state, are returned unchanged rather than passed to throwIfConnected. The type and version
     * checks run before any state check, so they apply in every transaction state, including
     * declined, failing and completed ones.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.RequestGratuity
    ): ReaderState {
        return if (current is TransactionReaderStates) {
            if (current.transaction.id == action.transaction.id) {
                when {
                    // Only Total, Extra and Percent requests are accepted. Any other request type
                    // becomes GratuityTypeNotSupported, keeping the request details so a value can
                    // still be set from that state.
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

                    // Only a strictly lower reader version is rejected. A software version code
                    // equal to minPAVersionCode is accepted.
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

                    // Each new WaitingForGratuity takes a fresh value from sequence. Re-entering
                    // it after an error message therefore sends the command with a new sequence
                    // number.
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
                    // These end states are returned unchanged, so a gratuity request for a
                    // transaction that has already ended does not reach throwIfConnected.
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
     * Canceling needs a pending CancelGratuityRequested for the same transaction id. A mismatched
     * id goes to throwIfConnected, unlike RequestGratuity, which ignores it.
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
     * A gratuity failure declines the transaction from TransactionStarted or GratuityProvided,
     * only when the id matches.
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
     * The transaction from the action replaces the stored one, so the amount carried forward is
     * the one given with the gratuity value.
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
     * The request type, max percentage and allowCents are kept so the gratuity can be requested
     * again from GratuityErrorMessageShown.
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
     * Installments can fail either before the installment prompt (HasGratuityValue) or while it is
     * open (WaitingForInstallment). Both decline with the action's reason when the id matches.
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
     * The installment message is shown first, and its last field starts as null.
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
     * Only an open installment prompt for the same transaction id accepts a selection.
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
     * The final amount can follow either a gratuity value or an installment selection. The
     * action's transaction replaces the stored one in both cases.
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
     * The init command is numbered here, when the state is built, so each attempt consumes one
     * value from sequence.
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
                    sequenceNumber = sequence.nextValue()
                )
            )
        } else {
            throwIfConnected(current, action)
        }

    /**
     * Authorization is requested only after the reader confirmed the same transaction.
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
     * A reader cancel leads to validation with the action's response. The last flag starts as
     * false.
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
     * WakeUp outside Sleeping returns the state unchanged, so repeated wake-ups do nothing.
     * cnValue is carried from Sleeping into WakingUp.
     */
    private fun reduce(current: ReaderState, action: Action.WakeUp): ReaderState =
        if (current is DatecsReader.State.Sleeping) {
            DatecsReader.State.WakingUp(current.cnValue)
        } else {
            current
        }

    /**
     * The wake-up chain is sent only after WakingUp. The action's data is kept in AwaitingAwake.
     */
    private fun reduce(current: ReaderState, action: Action.SendWakeupChain): ReaderState =
        if (current is DatecsReader.State.WakingUp) {
            DatecsReader.State.AwaitingAwake(action.data)
        } else {
            throwIfConnected(current, action)
        }

    /**
     * Initialization can fail from HasDescriptors or after an earlier initialization failure. Both
     * decline with the action's reason.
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
     * Any other state, or a different transaction id, is returned unchanged instead of being
     * passed to throwIfConnected.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionAuthorizerBatch
    ): ReaderState =
        if (
            current is DatecsReader.State.TransactionAuthCanceled &&
            current.transaction.id == action.id
        ) {
            // A canceled authorization skips the batch and goes straight to validation. The raw
            // data of the cancel event is used as the only response.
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
            // A new batch starts with empty results and events lists, and the approved and
            // declined payloads are kept for when the batch ends.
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
     * A command may be run from a fresh batch or from standby between commands. The results and
     * events gathered so far are carried into the waiting state unchanged.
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
}
