package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod

internal class DatecsReaderV1(
    postOffice: PostOffice,
) : DatecsReader {

    private val state: com.torlatro.sdk.commons.state.State<ReaderState> = state(State.Idle, postOffice::invoke)

    /**
     * Thrown when a response arrives in a state that has no transition for it. Because it is an
     * AssertionError, a catch of Exception will not stop it.
     */
    class UnexpectedResponseForState(state: ReaderState, command: CroneCommand) : AssertionError("Command ${command} is not expected in state ${state}")

    private fun onDisplayText(current: ReaderState, command: CroneCommand): ReaderState {
        // Any nonzero status on the display acknowledgement disconnects rather than retrying. With
        // status 0, each showing or switching state advances to its shown or reached counterpart,
        // carrying the same fields.
        return when (command.status) {
            // States with no entry here stay unchanged, so an acknowledgement that arrives late or
            // twice is ignored by them.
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
                    // A recorded failure takes precedence over the gratuity error. Once the
                    // message is acknowledged, the transaction is declined with that failure and
                    // no transaction config.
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
                    // This follows the same rule as the gratuity case, with the branches in the
                    // other order. Only when no failure is recorded does the reader go on to wait
                    // for an installment choice.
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
     * Each matching reply appends its raw data to results, so results keeps the order the replies
     * arrived in. A canceled fetch becomes a declined transaction carrying the cancel reason, with
     * no transaction config.
     */
    private fun onFetchDescriptorsResponse(current: DatecsDescriptorsFetcherStates, command: CroneCommand?, response: CroneCommand): ReaderState {
        // A reply only counts when a command is outstanding and its sequence number matches. A
        // stale or unsolicited reply leaves the state unchanged, so no result is appended twice or
        // out of order.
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

    private fun onFetchUpdateDescriptorsResponse(current: State.FetchUpdateDescriptorsBatch, command: CroneCommand?, response: CroneCommand): ReaderState {
        // This uses the same sequence check as the descriptor fetch. With no pending command, or
        // with a mismatched sequence, the batch is returned as it is.
        return if (command != null && command.sequence == response.sequence) State.FetchUpdateDescriptorsBatch(
            info = current.info,
            configuration = current.configuration,
            commands = current.commands,
            results = current.results + response.rawData(),
            context = current.context
        ) else current
    }

    /**
     * Only TransactionInitializing accepts this response. Any other state throws rather than
     * ignoring it.
     */
    private fun onInitTransaction(current: ReaderState, command: CroneCommand): ReaderState {
        // Status is checked before the scheduled failure. A nonzero status always ends in
        // TransactionInitializationFailed, even if a failure was already scheduled. Only a
        // successful init with a scheduled failure moves to canceling, and it does so without
        // showing a failure message.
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

    private fun onOnlineAuthRequired(current: ReaderState, response: CroneCommand): ReaderState {
        // An invalid frame or a nonzero status disconnects instead of throwing, whatever state the
        // reader is in. Each accepted PIN or init state confirms the transaction with the CVM and
        // payment method read from this response. The approved payload starts as a single element
        // holding the response's raw data.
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
                approvedPayload = listOf(response.rawData()),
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
                approvedPayload = listOf(response.rawData()),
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
                approvedPayload = listOf(response.rawData()),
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
                approvedPayload = listOf(response.rawData()),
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
     * The response is queued in events rather than interpreted here. Results and both payloads are
     * carried over unchanged.
     */
    private fun onOnlineAuthResponse(current: State.TransactionAuthBatch, command: CroneCommand, response: CroneCommand): ReaderState = State.TransactionAuthBatchStandby(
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
     * A cancel by the reader still asks for online authorization, but marks it as declined
     * offline. A completion arriving while the transaction is already validating or validated is
     * ignored.
     */
    private fun onOnlinePinCompleted(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is State.OnlinePinEntrance -> State.TransactionAuthRequired(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            approvedPayload = listOf(response.rawData())
        )
        is State.OnlinePinEntranceCanceledByReader -> State.TransactionAuthRequired(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            approvedPayload = listOf(response.rawData()),
            isDeclinedOffline = true
        )
        is State.TransactionValidating,
        is State.TransactionValidated,
        -> current
        else -> throw UnexpectedResponseForState(current, response)
    }

    private fun onPinDigitEntered(current: ReaderState, command: CroneCommand): ReaderState {
        // A digit event must carry exactly one byte. Any other size, or a nonzero status,
        // disconnects.
        return if (command.status == 0 && command.size == 1) {
            // The byte replaces the previous digits value; nothing is accumulated here, so digits
            // holds whatever the reader last reported.
            val digit = command.get(0)

            // App-canceled states keep their pending cancel and only update digits, so they still
            // match the states onTransactionCanceled maps back to PIN entry.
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

    private fun onPinEntranceCanceled(current: ReaderState, command: CroneCommand): ReaderState {
        // A reader cancel after an app cancel keeps the app-canceled state. Every other unexpected
        // state is also left unchanged instead of throwing, unlike the digit and start handlers.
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
     * Every new PIN entry starts with digits at 0, including a restart while already in
     * PinEntrance. After an auth batch is done, the entry becomes an online PIN entry instead.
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
     * An app-initiated cancel returns to the matching PIN entry state with its digits intact. A
     * cancel already attributed to the reader is left as it is.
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
        is State.TransactionCanceling -> if (command.status == 30) {
            // Status 30 turns a pending cancel into a decline. Any other status, including 0,
            // gives TransactionCanceled. Both keep the reason and whether to show the failure
            // message.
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
}
