package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toTippingCompletedEvent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.DatecsReaderTransportNavigator
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

class DatecsReaderV3(
    private val transportNavigator: DatecsReaderTransportNavigator,
    private val loop: EventsLoop,
    private val bluetoothTransport: ReaderV3Transport,
) : DatecsReader, MultiTransportReader {

    /**
     * This extends AssertionError, so it is an Error, and handlers catching only Exception will
     * not stop it.
     */
    class UnexpectedActionForState(
        state: ReaderState,
        action: Action
    ) : AssertionError("Action $action is not supported in state $state")

    class UnexpectedResponseForState(
        state: ReaderState,
        command: CroneCommand
    ) : AssertionError("Command $command is not expected in state $state")

    /**
     * Maps the reader's transaction-completed response onto the next state. Most in-progress
     * payment states become TransactionCanceledByReader with the transaction marked canceled.
     * Online PIN and auth-batch states go to TransactionValidating with the raw response. States
     * already past authorisation keep their state. Any state not listed throws.
     */
    private fun onTransactionCompleted(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is State.TransactionInitialized -> State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()),
            current.context
        )
        is State.TransactionMessageFromReader -> State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()),
            current.context
        )
        is State.PinEntrance -> State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context
        )
        is State.PinEntranceCanceledByReader -> State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context
        )
        is State.PinEntranceCanceledByApp -> State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context
        )
        is State.Disconnecting -> current
        is State.TransactionConfirmedByReader -> State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context
        )
        is State.ConfigurationStarting,
        is State.Unknown,
        -> State.Disconnecting
        is State.TransactionInitializing -> State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context
        )
        is State.OnlinePinEntrance -> State.TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            listOf(response.rawData()),
            false
        )
        is State.OnlinePinEntranceCanceledByReader -> State.TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.transactionConfig,
            listOf(response.rawData()),
            false
        )
        is State.TransactionAuthBatchDone -> State.TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            listOf(response.rawData()),
            false
        )
        is State.TransactionCanceling -> State.TransactionCanceling(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
            current.showFailureMessage,
            response,
            current.transactionConfig
        )
        is State.TransactionCanceled -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.reason,
            current.showFailureMessage
        )

        is State.TransactionValidating,
        is State.TransactionValidated,
        is State.TransactionAuthFastContactlessRequestSent,
        is State.TransactionAuthFastContactlessApproved,
        is State.TransactionApproved,
        is State.DisplayApprovedMessage,
        is State.SignatureCollecting,
        is State.SignatureCollected,
        -> current
        is State.TransactionAuthFastContactlessApproveOnHold -> State.TransactionAuthFastContactlessApproved(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.approvedPayload,
            current.isDetachedFromReader
        )
        is State.TransactionAuthFastContactlessDeclinedOnHold -> State.TransactionAuthFastContactlessDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.declinedPayload,
            current.isDetachedFromReader
        )

        is State.TransactionAuthRequired -> when {
            // Here a status of 0 is treated as a protocol error. Any other status cancels the
            // authorisation and keeps the response in TransactionAuthCanceled.
            response.status == 0 -> throw UnexpectedResponseForState(current, response)
            else -> State.TransactionAuthCanceled(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.transactionConfig,
                response
            )
        }
        is State.AttachedToTransport,
        -> current
        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * Only a status of 0 in TransactionInitialized changes the state. Every other combination is
     * ignored.
     */
    private fun onTryOtherCard(current: ReaderState, command: CroneCommand) = when (command.status) {
        0 -> when (current) {
            is State.TransactionInitialized -> State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.UseAnotherCard,
                current.descriptors,
                current.context
            )
            else -> current
        }
        else -> current
    }

    /**
     * Unlike onTryOtherCard, this also replaces an existing reader message with InsertCard.
     */
    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand) = when (command.status) {
        0 -> when (current) {
            is State.TransactionInitialized -> State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.InsertCard,
                current.descriptors,
                current.context
            )
            is State.TransactionMessageFromReader -> State.TransactionMessageFromReader(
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
        else -> current
    }

    private fun onUpdateBatchResponse(
        current: State.UpdateBatching,
        command: CroneCommand?,
        response: CroneCommand
    ) = when(command?.sequence) {
        // Only a response whose sequence equals the sequence of the command it answers advances
        // the batch. Any other response leaves the state unchanged, so the batch waits for the
        // matching one.
        response.sequence -> {
            val updateStatus = current.stats.updateStatus
            // A batch response is only valid while the update is InProgress. Reaching here in any
            // other update status is an assertion failure, not a recoverable case.
            if (updateStatus !is DatecsSoftwareUpdater.Status.InProgress) {
                throw AssertionError("Not expected update status [$updateStatus] for current state [$current]")
            }
            // Results accumulate in arrival order. The pending commands and context are carried
            // over unchanged.
            val nextUpdateStatus = DatecsSoftwareUpdater.Status.InProgress(
                updateStatus.results + response.rawData(),
                updateStatus.commands,
                updateStatus.context
            )
            val nextStats = current.stats.copy(updateStatus = nextUpdateStatus)
            // With no transaction pending, the reader returns to UpdateBatch for the next command.
            // With one, the transaction resumes through createSwitchingBrightnessOrNext.
            when (val transaction = current.transaction) {
                null -> State.UpdateBatch(current.info, nextStats, current.configuration)
                else -> createSwitchingBrightnessOrNext(
                    100,
                    State.TransactionStarted(current.info, nextStats, current.configuration, transaction)
                )
            }
        }
        else -> current
    }

    private fun CroneCommand.parseToGratuityProvided(
        info: CardReaderInfo,
        stats: CardReaderStats,
        configuration: ReaderConfiguration,
        transaction: TransactionInfo,
        requestType: GratuityRequestType,
        maxPercentage: Int,
        allowCents: Boolean
    ): State.GratuityProvided {
        // The tipping event is parsed whatever the status, so gratuityAmount comes from the event
        // even on timeout or cancel.
        val tippingCompletedEvent = toTippingCompletedEvent()
        // Any status other than 0, 9 or 18 is reported as GeneralError.
        val gratuityStatus = when(status) {
            0 -> GratuityManager.GratuityStatus.Ok
            9 -> GratuityManager.GratuityStatus.Timeout
            18 -> GratuityManager.GratuityStatus.Canceled
            else -> GratuityManager.GratuityStatus.GeneralError
        }
        return State.GratuityProvided(
            info,
            stats,
            configuration,
            transaction,
            requestType,
            maxPercentage,
            allowCents,
            tippingCompletedEvent.gratuityAmount,
            gratuityStatus,
            tippingCompletedEvent
        )
    }

    /**
     * Actions are posted to the events loop instead of being run inline. Transport callbacks
     * therefore re-enter the reducer through the loop.
     */
    private fun post(action: Action) = loop.post { this@DatecsReaderV3.action(action) }

    /**
     * Connect only takes effect from Initial or Disconnected. In any other state it returns the
     * current state, so a repeated Connect does nothing.
     */
    private fun reduce(current: ReaderState, connect: Action.Connect) = when (current) {
        is ReaderState.Initial,
        is ReaderState.Disconnected,
        -> State.AttachedToTransport
        else -> current
    }

    private fun sendCommandToTransport(command: CroneCommand, hasResponse: Boolean = true,) {
        fun bluetoothCommandBlock() {
            bluetoothTransport.command(ReaderV3Transport.Command.Send(command, hasResponse))
        }

        // Without the USB transport feature, commands always go straight to Bluetooth and no
        // callbacks are wired here.
        if (!isUsbTransportFeatureEnabled()) {
            return bluetoothCommandBlock()
        }

        // The navigator receives the Bluetooth send as a fallback. The navigator's outcomes
        // (response, not sent, timeout) come back as posted actions, never handled on the calling
        // thread.
        transportNavigator.sendCommand(
            command,
            hasResponse,
            ::bluetoothCommandBlock,
            { response -> post(Action.Response(command, response)) },
            { post(Action.CommandNotSent) },
            { post(Action.CommandTimeout) }
        )
    }

    private fun setTransportEncryption(encryption: ChannelEncryption) {
        fun bluetoothCommandBlock() {
            bluetoothTransport.command(ReaderV3Transport.Command.Encrypt(encryption))
        }

        // This follows the same routing as sendCommandToTransport: Bluetooth only when the USB
        // feature is off, otherwise the navigator with Bluetooth as its fallback.
        if (!isUsbTransportFeatureEnabled()) {
            return bluetoothCommandBlock()
        }

        transportNavigator.setEncryption(encryption, ::bluetoothCommandBlock)
    }

    /**
     * This is a guard for actions only valid while disconnected. It returns the state unchanged so
     * callers can use it as the reduced result.
     */
    private fun throwIfConnected(current: ReaderState, action: Action): ReaderState {
        if (current.isConnected()) {
            throw UnexpectedActionForState(current, action)
        }
        return current
    }
}
