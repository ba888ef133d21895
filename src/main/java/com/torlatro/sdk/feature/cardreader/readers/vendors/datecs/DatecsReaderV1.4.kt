package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater

class DatecsReaderV1(private val loop: EventsLoop, private val logger: Log) : DatecsReader {

    /**
     * Returns the state unchanged when not connected, so it can be used directly as a reducer
     * result. It throws for actions that are only allowed while disconnected.
     */
    private fun throwIfConnected(current: ReaderState, action: Action) = when (isConnected(current)) {
        true -> throw UnexpectedActionForState(current, action)
        false -> current
    }

    /**
     * Hands the action to the events loop instead of applying it inline.
     */
    private fun post(action: Action) = loop.post {
        action(action)
    }

    /**
     * Batch states are matched before any validity or command check, so they receive invalid and
     * unknown responses too, along with the request they answer. Only the remaining states
     * dispatch on the command id.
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
                    257 -> onDeviceInfo(current, response.response)
                    258 -> onCardStatus(current, response.response)
                    1025 -> onInitTransaction(current, response.response)
                    1027 -> onTransactionCanceled(current, response.response)
                    1029 -> onCaptureGratuity(current, response.response)
                    1153 -> onOnlineAuthRequired(current, response.response)
                    1154 -> onTransactionCompleted(current, response.response)
                    1155 -> onOnlinePinCompleted(current, response.response)
                    1178 -> onPinEntranceStarted(current, response.response)
                    1180 -> onPinEntranceCanceled(current, response.response)
                    1183 -> onPinDigitEntered(current, response.response)
                    1281 -> onDisplayText(current, response.response)
                    // Three commands share one handler and differ only in the presence state
                    // passed: inserted, swiped or contactless read.
                    33171 -> onCardPresented(current, CardPresenceState.CardInserted)
                    33172 -> onCardRemoved(current, response.response)
                    33173 -> onCardPresented(current, CardPresenceState.CardSwiped)
                    33174 -> onCardPresented(current, CardPresenceState.CtlsCardRead)
                    33182 -> onDeviceCvmRequired(current, response.response)
                    33185 -> onTryOtherCard(current, response.response)
                    33186 -> onTryOtherInterface(current, response.response)
                    // Two commands report the charge state, one as true and one as false.
                    33431 -> onChargeStateChanged(current, true)
                    33432 -> onChargeStateChanged(current, false)
                    else -> current.also {
                        logger.d("Unknown command: ${response.response}")
                    }
                }
                // Outside batch states, any invalid response drops the whole current state and
                // starts disconnecting. Nothing from the transaction is carried over.
                false -> DatecsReader.State.Disconnecting.also {
                    logger.d("Not valid command received: ${response.response}")
                }
            }
        }

    /**
     * A completion arriving before validation means the reader ended the transaction on its own.
     * Most such states become TransactionCanceledByReader with the transaction marked canceled.
     * Only TransactionInitialized and TransactionMessageFromReader pass Chip as the default
     * payment method.
     */
    private fun onTransactionCompleted(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionCanceledByReader(
            info = current.info,
            stats = current.stats,
            config = current.configuration,
            transaction = current.transaction.markCanceled(),
            descriptors = current.descriptors,
            payment = response.toPaymentMethod(default = PaymentMethod.Chip),
            payload = listOf(response.rawData()),
            context = current.context,
        )
        is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionCanceledByReader(
            info = current.info,
            stats = current.stats,
            config = current.configuration,
            transaction = current.transaction.markCanceled(),
            descriptors = current.descriptors,
            payment = response.toPaymentMethod(default = PaymentMethod.Chip),
            payload = listOf(response.rawData()),
            context = current.context,
        )
        is DatecsReader.State.PinEntrance -> DatecsReader.State.TransactionCanceledByReader(
            info = current.info,
            stats = current.stats,
            config = current.configuration,
            transaction = current.transaction.markCanceled(),
            descriptors = current.descriptors,
            payment = response.toPaymentMethod(),
            payload = listOf(response.rawData()),
            context = current.context,
        )
        is DatecsReader.State.PinEntranceCanceledByReader -> DatecsReader.State.TransactionCanceledByReader(
            info = current.info,
            stats = current.stats,
            config = current.configuration,
            transaction = current.transaction.markCanceled(),
            descriptors = current.descriptors,
            payment = response.toPaymentMethod(),
            payload = listOf(response.rawData()),
            context = current.context,
        )
        is DatecsReader.State.PinEntranceCanceledByApp -> DatecsReader.State.TransactionCanceledByReader(
            info = current.info,
            stats = current.stats,
            config = current.configuration,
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
            config = current.configuration,
            transaction = current.transaction.markCanceled(),
            descriptors = current.descriptors,
            payment = response.toPaymentMethod(),
            payload = listOf(response.rawData()),
            context = current.context,
        )
        is DatecsReader.State.ConfigurationStarting, is DatecsReader.State.Unknown -> {
            // A completion before configuration has started, or in Unknown, cannot belong to a
            // transaction, so the reader is disconnected.
            DatecsReader.State.Disconnecting
        }
        is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionCanceledByReader(
            info = current.info,
            stats = current.stats,
            config = current.configuration,
            transaction = current.transaction.markCanceled(),
            descriptors = current.descriptors,
            payment = response.toPaymentMethod(),
            payload = listOf(response.rawData()),
            context = current.context,
        )
        is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.TransactionValidating(
            info = current.info,
            stats = current.stats,
            config = current.configuration,
            transaction = current.transaction,
            txConfig = current.transactionConfig,
            payload = listOf(response.rawData()),
            result = false,
        )
        is DatecsReader.State.OnlinePinEntranceCanceledByReader -> DatecsReader.State.TransactionValidating(
            info = current.info,
            stats = current.stats,
            config = current.configuration,
            transaction = current.transaction.markCanceled(),
            txConfig = current.transactionConfig,
            payload = listOf(response.rawData()),
            result = false,
        )
        is DatecsReader.State.TransactionAuthBatchDone -> DatecsReader.State.TransactionValidating(
            info = current.info,
            stats = current.stats,
            config = current.configuration,
            transaction = current.transaction,
            txConfig = current.transactionConfig,
            payload = listOf(response.rawData()),
            result = false,
        )
        is DatecsReader.State.TransactionCanceling -> DatecsReader.State.TransactionCanceling(
            info = current.info,
            stats = current.stats,
            config = current.configuration,
            transaction = current.transaction,
            reason = current.reason,
            failure = current.showFailureMessage,
            response = response,
            txConfig = current.transactionConfig,
        )
        is DatecsReader.State.TransactionCanceled -> DatecsReader.State.TransactionDeclined(
            info = current.info,
            stats = current.stats,
            config = current.configuration,
            transaction = current.transaction,
            txConfig = current.transactionConfig,
            reason = current.reason,
            failure = current.showFailureMessage,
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
            config = current.configuration,
            transaction = current.transaction,
            txConfig = current.transactionConfig,
            approvedPayload = current.approvedPayload,
            isDetachedFromReader = current.isDetachedFromReader,
        )
        is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold -> DatecsReader.State.TransactionAuthFastContactlessDeclined(
            info = current.info,
            stats = current.stats,
            config = current.configuration,
            transaction = current.transaction,
            txConfig = current.transactionConfig,
            declinedPayload = current.declinedPayload,
            isDetachedFromReader = current.isDetachedFromReader,
        )
        is DatecsReader.State.TransactionAuthRequired -> when {
            // A zero status here is treated as a protocol error rather than ignored.
            response.status == 0 -> throw UnexpectedResponseForState(
                current,
                response,
            )
            else -> DatecsReader.State.TransactionAuthCanceled(
                info = current.info,
                stats = current.stats,
                config = current.configuration,
                transaction = current.transaction.markCanceled(),
                txConfig = current.transactionConfig,
                response = response,
            )
        }
        is DatecsReader.State.AttachedToTransport -> current
        else -> throw UnexpectedResponseForState(
            current,
            response,
        )
    }

    /**
     * A non-zero status ignores the message. Only TransactionInitialized shows UseAnotherCard; an
     * existing reader message is not replaced.
     */
    private fun onTryOtherCard(current: ReaderState, command: CroneCommand) = when {
        command.status != 0 -> current
        else -> when (current) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
                info = current.info,
                stats = current.stats,
                config = current.configuration,
                transaction = current.transaction,
                messageType = TransactionPaymentMessagesManager.MessageType.UseAnotherCard,
                descriptors = current.descriptors,
                context = current.context,
            )
            else -> current
        }
    }

    /**
     * Like onTryOtherCard, but it also replaces an existing reader message with InsertCard.
     */
    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand) = when {
        command.status != 0 -> current
        else -> when (current) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
                info = current.info,
                stats = current.stats,
                config = current.configuration,
                transaction = current.transaction,
                messageType = TransactionPaymentMessagesManager.MessageType.InsertCard,
                descriptors = current.descriptors,
                context = current.context,
            )
            is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
                info = current.info,
                stats = current.stats,
                config = current.configuration,
                transaction = current.transaction,
                messageType = TransactionPaymentMessagesManager.MessageType.InsertCard,
                descriptors = current.descriptors,
                context = current.context,
            )
            else -> current
        }
    }

    private fun onUpdateBatchResponse(current: DatecsReader.State.UpdateBatching, command: CroneCommand?, response: CroneCommand) =
        when {
            // With no pending request, or a sequence different from the one sent, the response is
            // stale and the state stays the same, so results are never appended twice or out of
            // order.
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
                            // With no transaction in progress the reader goes back to plain update
                            // batching. Otherwise it returns to TransactionStarted with the
                            // updated stats.
                            null -> DatecsReader.State.UpdateBatch(
                                info = current.info,
                                stats = updatedStats,
                                config = current.configuration,
                            )
                            else -> DatecsReader.State.TransactionStarted(
                                info = current.info,
                                stats = updatedStats,
                                config = current.configuration,
                                transaction = current.transaction,
                            )
                        }
                    }
                }
                else -> throw AssertionError("Not expected update state [$updateStatus] for current state [$current]")
            }
        }

    /**
     * Thrown from reducers when an action arrives in a state that does not allow it. As an
     * AssertionError it is not a recoverable Exception.
     */
    class UnexpectedActionForState(state: ReaderState, action: Action) : AssertionError(
        "Action $action is not supported in state $state",
    )

    /**
     * Thrown when a reader response does not fit the current state, for example a zero status
     * completion during TransactionAuthRequired.
     */
    class UnexpectedResponseForState(state: ReaderState, command: CroneCommand) : AssertionError(
        "Command $command is not expected in state $state",
    )
}
