package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import java.io.IOException

/**
 * This is the state reducer for the V1 Datecs reader. It maps the current ReaderState and an
 * incoming Action to the next state, and sends commands only when the current state allows them.
 */
internal class DatecsReaderV1(
    private val logger: Log
) : DatecsReader {

    // Routes each action to the reducer for its type.
    internal fun reduce(current: ReaderState, action: Action): ReaderState = when (action) {
        is Action.Response -> reduce(current, action)
        is Action.Request -> reduce(current, action)
        is Action.Connect -> reduce(current, action)
        is Action.TransportReady -> reduce(current, action)
        is Action.CommandTimeout -> reduce(current, action)
        is Action.CommandNotSent -> reduce(current, action)
        is Action.TransportDisconnected -> reduce(current, action)
        is Action.InvalidTransport -> reduce(current, action)
        is Action.Disconnect -> reduce(current, action)
        is Action.ConfigurationStart -> reduce(current, action)
        is Action.ConfigurationBatch -> reduce(current, action)
        is Action.ConfigurationBatchResult -> reduce(current, action)
        is Action.FinishConfigurationCommand -> reduce(current, action)
        is Action.ConfigurationFailed -> reduce(current, action)
        is Action.ConfigurationDone -> reduce(current, action)
        is Action.SetNotConfiguredState -> reduce(current, action)
        is Action.UpdateDescriptorsBatch -> reduce(current, action)
        is Action.UpdateDescriptorsDone -> reduce(current, action)
        is Action.UpdateDescriptorsFailed -> reduce(current, action)
        is Action.StartTransaction -> reduce(current, action)
        is Action.TransactionApproved -> reduce(current, action)
        is Action.DescriptorFetcherBatch -> reduce(current, action)
        is Action.DescriptorFetcherFailed -> reduce(current, action)
        is Action.SetHasDescriptors -> reduce(current, action)
        is Action.RequestGratuity -> reduce(current, action)
        is Action.CancelGratuity -> reduce(current, action)
        is Action.FailGratuity -> reduce(current, action)
        is Action.SetGratuityValue -> reduce(current, action)
        is Action.ShowGratuityErrorMessage -> reduce(current, action)
        is Action.FailInstallment -> reduce(current, action)
        is Action.WaitForInstallment -> reduce(current, action)
        is Action.SelectInstallment -> reduce(current, action)
        is Action.SetFinalAmount -> reduce(current, action)
        is Action.InitTransaction -> reduce(current, action)
        is Action.RequestAuth -> reduce(current, action)
        is Action.RequestValidation -> reduce(current, action)
        is Action.InitTransactionFailed -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactLessRequest -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessAbort -> reduce(current, action)
        is Action.TransactionAuthorizerFcCompletedDetachedFromReader -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessFailed -> reduce(current, action)
        is Action.TransactionAuthorizerFailed -> reduce(current, action)
        is Action.TransactionAuthorizerBatch -> reduce(current, action)
        is Action.TransactionAuthorizerBatchDone -> reduce(current, action)
        is Action.TransactionAuthorizerRunCommand -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessApproveOnHold -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessDeclinedOnHold -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessRestart -> reduce(current, action)
        is Action.GetCardStatus -> reduce(current, action)
        is Action.ShowRemoveCardMessage -> reduce(current, action)
        is Action.SetTransactionValidated -> reduce(current, action)
        is Action.TransactionValidationRestart -> reduce(current, action)
        is Action.SetValidationFailed -> reduce(current, action)
        is Action.TransactionRequireSignature -> reduce(current, action)
        is Action.TransactionSignatureCollected -> reduce(current, action)
        is Action.TransactionSignatureFailed -> reduce(current, action)
        is Action.RemoveCard -> reduce(current, action)
        is Action.ShowApprovedMessage -> reduce(current, action)
        is Action.SetApprovedMessageShown -> reduce(current, action)
        is Action.ShowPaymentCanceledMessage -> reduce(current, action)
        is Action.ShowThankYouMessage -> reduce(current, action)
        is Action.CompleteTransaction -> reduce(current, action)
        is Action.CancelTransaction -> reduce(current, action)
        is Action.SetReady -> reduce(current, action)
        is Action.SetWaitingForAmount -> reduce(current, action)
        is Action.StopTransaction -> reduce(current, action)
        is Action.SetUpdating -> reduce(current, action)
        is Action.UpdateSetInProgress -> reduce(current, action)
        is Action.UpdateRunCommand -> reduce(current, action)
        is Action.UpdateSetFailed -> reduce(current, action)
        is Action.UpdateSetBatch -> reduce(current, action)
        is Action.UpdateSetRebooting -> reduce(current, action)
        is Action.UpdateRestart -> reduce(current, action)
        is Action.UpdateReconnect -> reduce(current, action)
        is Action.UpdateRebootTimeout -> reduce(current, action)
        is Action.UpdateTransaction -> reduce(current, action)
    }

    /**
     * In standby no command is awaited, so every response is added to events and results stay
     * unchanged.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchStandby,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState {
        return DatecsReader.State.TransactionAuthBatchStandby(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events + response
        )
    }

    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchWaiting,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState {
        // Only a response whose sequence matches the command's sequence is stored as a result and
        // ends the wait. Any other response is added to events and the state keeps waiting, so
        // unrelated traffic from the reader never counts as the answer.
        return if (command?.sequence == response.sequence) {
            DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results + response.rawData(),
                current.events,
                current.approvedPayload,
                current.declinedPayload
            )
        } else {
            DatecsReader.State.TransactionAuthBatchWaiting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results,
                current.events + response,
                current.command,
                current.approvedPayload,
                current.declinedPayload
            )
        }
    }

    /**
     * A connect is accepted only from Initial or Disconnected, so a repeated connect while
     * attached or busy is a no-op.
     */
    private fun reduce(current: ReaderState, action: Action.Connect): ReaderState =
        if (current is ReaderState.Initial || current is ReaderState.Disconnected) {
            DatecsReader.State.AttachedToTransport
        } else {
            current
        }

    /**
     * Unknown is the only state in which GetInfo is sent, so a ready transport after connecting or
     * after an update reboot leads on to reading the reader info. In any other state the event is
     * ignored.
     */
    private fun reduce(current: ReaderState, action: Action.TransportReady): ReaderState = when (current) {
        is ReaderState.Connecting, is DatecsReader.State.UpdateReconnecting -> DatecsReader.State.Unknown
        else -> current
    }

    /**
     * Losing the transport does not always mean Disconnected. During an update reboot the drop is
     * expected, so the state moves on to UpdateApplying. States that hold transaction data keep it
     * rather than dropping to Disconnected.
     */
    private fun reduce(current: ReaderState, action: Action.TransportDisconnected): ReaderState = when (current) {
        is UpdateReaderStates.Rebooting -> DatecsReader.State.UpdateApplying(
            current.info,
            current.stats,
            current.configuration
        )

        is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting
        is DatecsReader.State.TransactionValidating -> DatecsReader.State.TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.response,
            true
        )

        is DatecsReader.State.TransactionValidated -> DatecsReader.State.TransactionValidated(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
            true
        )

        is DatecsReader.State.TransactionAuthBatchWaiting -> if (current.approvedPayload != null) {
            // With an approved payload already held, losing the link is treated like a failure in
            // ApproveOnHold below. Without one, nothing needs keeping and the reader is simply
            // Disconnected.
            DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig
            )
        } else {
            DatecsReader.State.Disconnected
        }

        is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig
        )

        is DatecsReader.State.SignatureCollected -> DatecsReader.State.SignatureCollected(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.merchantInfo,
            current.payload,
            current.signature,
            true
        )

        is DatecsReader.State.TransactionApproved -> DatecsReader.State.TransactionCompletedDetachedFromReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload
        )

        else -> DatecsReader.State.Disconnected
    }

    /**
     * Disconnect is idempotent. A reader already disconnecting or disconnected keeps its state, so
     * a second request does not restart the teardown.
     */
    private fun reduce(current: ReaderState, action: Action.Disconnect): ReaderState =
        if (current is ReaderState.Disconnected || current is ReaderState.Disconnecting) {
            current
        } else {
            DatecsReader.State.Disconnecting
        }

    /**
     * Each command is sent only in the one state that expects it. Otherwise it is dropped with a
     * debug log, and only DebugCommand is sent in any state. The state is returned unchanged
     * either way, because sending alone does not advance the machine; the response action does.
     */
    private fun reduce(current: ReaderState, action: Action.Request): ReaderState {
        when (action.command) {
            is ManagerReaderCommand.GetInfo ->
                if (current is ReaderState.Unknown) doSend(action.command) else logger.d(
                    "Command: ${action.command::class.java.simpleName} was dropped. Condition is not met."
                )
            is ReaderConfigurator.Command.BatchCommand ->
                if (current is DatecsReader.State.ConfigurationBatch) doSend(
                    action.command
                ) else logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
            is DatecsUpdateDescriptorsFetcher.Command.RunCommand ->
                if (current is DatecsReader.State.FetchUpdateDescriptorsBatch) doSend(
                    action.command
                ) else logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
            is DatecsDescriptorsFetcherCommands.RunCommand ->
                if (current is DatecsReader.State.FetchDescriptorsBatch) doSend(
                    action.command
                ) else logger.d("Command: ${action.command::class.java.simpleName} was dropped. Condition is not met.")
            is DatecsReaderCommand.DebugCommand -> doSend(action.command)
        }
        return current
    }

    /**
     * This applies the same rule as the request reducer for any single state type. It must be
     * inline with a reified T so that `current is T` can be checked at runtime. If the state does
     * not match, the command is logged and dropped, not queued.
     */
    @Throws(IOException::class)
    private inline fun <reified T : ReaderState> doSendIfInState(current: ReaderState, command: ReaderCommand) {
        if (current is T) {
            doSend(command)
        } else {
            logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
        }
    }
}
