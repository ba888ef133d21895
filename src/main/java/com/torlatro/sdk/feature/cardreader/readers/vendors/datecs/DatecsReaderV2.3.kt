package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater

/**
 * Turns reader responses (CroneCommand) into the next ReaderState. In most handlers, a nonzero
 * status either drops the connection or leaves the state unchanged.
 */
class DatecsReaderV2(
    private val loop: EventsLoop,
    private val sequence: SequenceNumberImpl,
) : DatecsReader, MultiTransportReader {

    /**
     * Thrown when a response arrives in a state that cannot accept it. It derives from
     * AssertionError so that callers catching Exception do not swallow it.
     */
    class UnexpectedResponseForState(state: ReaderState, command: CroneCommand) :
        AssertionError("Command $command is not expected in state $state")

    /**
     * A failed cancel notice drops the connection. Unlike onPinEntranceStarted, unknown states are
     * kept rather than rejected, and app-initiated cancels stay as they are.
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
     * Every accepted start resets the digit count to 0, including a restart from PinEntrance.
     * After an auth batch, PIN entry is online and carries the transaction config instead of
     * descriptors.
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

    private fun onStartPairing(current: ReaderState, command: CroneCommand): ReaderState {
        return when (current) {
            is DatecsReader.State.Unauthorized -> {
                // The status check sits inside each branch because a failure means different
                // things: pairing failed here, an invalid key below.
                if (command.status != 0) {
                    return DatecsReader.State.PairingFailed
                }
                // Byte 1 holds the length of the payload that starts at byte 2
                val size = command.get(1)
                val payload = ByteArray(size.toInt())
                command.asSequence().drop(2).take(size.toInt()).forEachIndexed { index, value ->
                    payload[index] = value
                }
                DatecsReader.State.PairingStarted(command.get(0), payload)
            }

            is DatecsReader.State.VerifyKey -> {
                if (command.status != 0) {
                    return DatecsReader.State.InvalidKey
                }
                // A verified key leaves the reader state unknown, so it has to be determined
                // again.
                DatecsReader.State.Unknown
            }

            else -> current
        }
    }

    /**
     * A cancel response during app-canceled PIN entry returns to the matching PIN-entry state,
     * keeping the digits already counted. Any state not listed here is a protocol error.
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

            is DatecsReader.State.TransactionCanceling -> if (command.status == 30) {
                // A cancel that the reader answers with status 30 is reported as a decline; any
                // other status, zero included, ends as a cancel.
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
     * Maps the reader's completion onto the current state. Before authorization, a completion
     * means the reader ended the transaction, so it is marked canceled and the raw response is
     * kept. Once online PIN or auth batching is reached, it moves on to validation. Later states
     * ignore it.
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
                // In this state a completion is only accepted as a failure; a zero status here is
                // treated as a protocol error.
                if (response.status == 0) {
                    throw UnexpectedResponseForState(current, response)
                }
                // The failing response is kept on the canceled state along with the transaction
                // marked canceled.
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
     * A failed notice is ignored. The "use another card" message is shown only before any reader
     * message or PIN entry.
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
     * Unlike onTryOtherCard, this also replaces a message already shown, so a later notice
     * overrides an earlier one.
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

    private fun onUpdateBatchResponse(
        current: DatecsReader.State.UpdateBatching,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState {
        // Only a response whose sequence matches the pending batch command advances the update. A
        // null command, or a response for another sequence, leaves the state unchanged so that a
        // late or stray reply is dropped.
        if (command != null && command.sequence == response.sequence) {
            val updateStatus: ReaderUpdateStatus = current.stats.updateStatus
            // Reaching UpdateBatching without an InProgress update status breaks this handler's
            // precondition, so it fails loudly instead of guessing.
            if (updateStatus !is DatecsSoftwareUpdater.Status.InProgress) {
                throw AssertionError("Not expected update status [$updateStatus] for current state [$current]")
            }
            // Each matched response is appended to the collected results; the command list and
            // context carry over unchanged.
            val progress = DatecsSoftwareUpdater.Status.InProgress(
                updateStatus.results + response.rawData(),
                updateStatus.commands,
                updateStatus.context
            )
            val stats: CardReaderStats = current.stats.copy(updateStatus = progress)
            val transaction = current.transaction
            // A transaction held back by the update resumes as TransactionStarted; otherwise the
            // next batch step follows.
            return if (transaction != null) {
                DatecsReader.State.TransactionStarted(current.info, stats, current.configuration, transaction)
            } else {
                DatecsReader.State.UpdateBatch(current.info, stats, current.configuration)
            }
        }
        return current
    }

    /**
     * The action runs later on the events loop, not inline, so it is ordered after work already
     * queued there.
     */
    private fun post(action: Action) {
        loop.post { this.action(action) }
    }

    /**
     * A connect is honoured only from Initial or Disconnected; in any other state it is ignored,
     * so repeated connects do not reset a live session.
     */
    private fun reduce(current: ReaderState, connect: Action.Connect): ReaderState {
        return when (current) {
            is ReaderState.Initial, is ReaderState.Disconnected -> DatecsReader.State.AttachedToTransport
            else -> current
        }
    }
}
