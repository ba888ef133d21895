package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand

class DatecsReaderV1 : DatecsReader {

    private val sequence: SequenceNumberImpl

    private fun ReaderState.reduce(action: Action.SetGratuityValue): ReaderState = when {
        this is State.TransactionStarted && transaction.id == action.transaction.id
        -> State.HasGratuityValue(info, stats, configuration, action.transaction)

        this is State.GratuityProvided && transaction.id == action.transaction.id
        -> State.HasGratuityValue(info, stats, configuration, action.transaction)

        this is State.GratuityTypeNotSupported && transaction.id == action.transaction.id
        -> State.HasGratuityValue(info, stats, configuration, action.transaction)

        else -> throwIfConnected(action)
    }

    private fun ReaderState.reduce(action: Action.ShowGratuityErrorMessage): ReaderState = when {
        this is State.GratuityProvided && transaction.id == action.id -> State.ShowingGratuityErrorMessage(
            info = info,
            stats = stats,
            configuration = configuration,
            transaction = transaction,
            requestedTip = requestType,
            maxAllowedTip = maxPercentage,
            allowCents = allowCents,
            error = action.error,
            message = action.message
        )
        else -> throwIfConnected(action)
    }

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
        this is State.WaitingForInstallment && transaction.id == action.id -> State.InstallmentSelected(
            info = info,
            stats = stats,
            configuration = configuration,
            transaction = transaction,
            option = action.option
        )

        else -> throwIfConnected(action)
    }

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

    private fun ReaderState.reduce(action: Action.InitTransaction): ReaderState = when {
        this is State.HasDescriptors -> State.TransactionFetchingCardState(
            info = info,
            stats = stats,
            configuration = configuration,
            transaction = transaction,
            descriptors = descriptors,
            paymentContext = action.context,
            init = action.command.toCroneCommand(sequence.nextValue())
        )

        else -> throwIfConnected(action)
    }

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

    private fun ReaderState.reduce(action: Action.RequestAuth): ReaderState = when {
        this is State.TransactionConfirmedByReader && transaction.id == action.id
        -> State.TransactionAuthRequired(
            info = info,
            stats = stats,
            configuration = configuration,
            transaction = transaction,
            transactionConfig = action.config,
            event = action.response
        )

        else -> throwIfConnected(action)
    }

    private fun ReaderState.reduce(action: Action.RequestValidation): ReaderState = when {
        this is State.TransactionCanceledByReader && transaction.id == action.id
        -> State.TransactionValidating(
            info = info,
            stats = stats,
            configuration = configuration,
            transaction = transaction,
            transactionConfig = action.config,
            events = action.response,
            awaitingCard = false
        )

        else -> throwIfConnected(action)
    }

    private fun ReaderState.reduce(action: Action.TransactionAuthorizerBatch): ReaderState {
        var state = this

        if (this is State.TransactionAuthCanceled && transaction.id == action.id) {
            return State.TransactionValidating(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = action.transactionConfig,
                events = listOf(event.rawData()),
                awaitingCard = false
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
                currentCommand = action.command,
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
                currentCommand = action.command,
                approvedPayload = approvedPayload,
                declinedPayload = declinedPayload
            )

        else -> throwIfConnected(action)
    }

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

                    action.sendAbort -> State.TransactionCanceling(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = transaction,
                        event = action.reason,
                        returnToPayment = false,
                        awaitingCard = null,
                        transactionConfig = transactionConfig
                    )

                    else -> State.TransactionCanceling(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = transaction,
                        event = action.reason,
                        returnToPayment = true,
                        awaitingCard = null,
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
                    event = action.reason,
                    returnToPayment = true,
                    awaitingCard = null,
                )
            }
        }
        return state
    }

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
}
