package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.DatecsReaderTransportNavigator

/**
 * Each reducer maps the current state and an action to the next state. The DisconnectTransport
 * reducer also closes the transport through transportNavigator.
 */
class DatecsReaderV3 internal constructor(
    private val transportNavigator: DatecsReaderTransportNavigator
) : DatecsReader, MultiTransportReader {

    /**
     * This extends AssertionError, so a catch of Exception does not intercept it.
     */
    class UnexpectedResponseForState(state: ReaderState, command: CroneCommand) :
        AssertionError("Command $command is not expected in state $state")

    // Dispatches each action to its specific reducer
    internal fun reduce(current: ReaderState, action: Action): ReaderState = when (action) {
        is Action.Connect -> reduce(current, action)
        is Action.Disconnect -> reduce(current, action)
        is Action.DisconnectTransport -> reduce(current, action)
        is Action.Connected -> reduce(current, action)
        is Action.AwaitingRx -> reduce(current, action)
        is Action.Request -> reduce(current, action)
        is Action.Response -> reduce(current, action)
        is Action.SetEncryption -> reduce(current, action)
        is Action.SetKeyIsInvalid -> reduce(current, action)
        is Action.CommandTimeout -> reduce(current, action)
        is Action.CommandNotSent -> reduce(current, action)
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
        is Action.ShowTippingAmountError -> reduce(current, action)
        is Action.CloseTippingAmountError -> reduce(current, action)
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
        is Action.WakeUp -> reduce(current, action)
        is Action.SendWakeupChain -> reduce(current, action)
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
        is Action.RemoveCard -> reduce(current, action)
        is Action.TransactionRequireSignature -> reduce(current, action)
        is Action.TransactionSignatureCollected -> reduce(current, action)
        is Action.TransactionSignatureFailed -> reduce(current, action)
        is Action.ShowApprovedMessage -> reduce(current, action)
        is Action.SetApprovedMessageShown -> reduce(current, action)
        is Action.ShowPaymentCanceledMessage -> reduce(current, action)
        is Action.ShowThankYouMessage -> reduce(current, action)
        is Action.CompleteTransaction -> reduce(current, action)
        is Action.CancelTransaction -> reduce(current, action)
        is Action.SetReady -> reduce(current, action)
        is Action.SetWaitingForAmount -> reduce(current, action)
        is Action.StopTransaction -> reduce(current, action)
        is Action.CheckSleep -> reduce(current, action)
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
     * In standby every response is only appended to events. The state type and results are
     * unchanged, and the command is not compared.
     */
    private fun onOnlineAuthResponse(current: DatecsReader.State.TransactionAuthBatchStandby, command: CroneCommand?, response: CroneCommand): ReaderState =
        DatecsReader.State.TransactionAuthBatchStandby(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results,
            events = current.events + response
        )

    /**
     * Only DeepSleep reacts, by going back to Connecting. Every other state is returned as is.
     */
    private fun reduce(current: ReaderState, sleep: Action.CheckSleep): ReaderState = when(current) {
        is DatecsReader.State.DeepSleep -> DatecsReader.State.Connecting
        else -> current
    }

    /**
     * An unmatched response stays in TransactionAuthBatchWaiting. It is kept in events, while
     * results and the pending command are left as they were.
     */
    private fun onOnlineAuthResponse(current: DatecsReader.State.TransactionAuthBatchWaiting, command: CroneCommand?, response: CroneCommand): ReaderState = when(command?.sequence) {
        // The response answers the pending command only when the sequences are equal, and only
        // then are its raw bytes appended to results. Because `command?.sequence` is null for a
        // null command, a null command matches only a response whose sequence is also null.
        response.sequence -> DatecsReader.State.TransactionAuthBatch(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results + response.rawData(),
            events = current.events,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload
        )
        else -> DatecsReader.State.TransactionAuthBatchWaiting(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results,
            events = current.events + response,
            command = current.command,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload
        )
    }

    /**
     * Disconnect is idempotent for Initial, Disconnecting and Disconnected. It only moves to
     * Disconnecting and does not touch the transport; closing happens in the DisconnectTransport
     * reducer.
     */
    private fun reduce(current: ReaderState, disconnect: Action.Disconnect): ReaderState = when(current) {
        is ReaderState.Initial, is ReaderState.Disconnecting, is ReaderState.Disconnected -> current
        else -> DatecsReader.State.Disconnecting
    }

    private fun throwIfConnected(current: ReaderState, response: CroneCommand): ReaderState = when {
        // A response arriving while connected is treated as a state violation and thrown.
        // Otherwise the state is returned unchanged.
        current.isConnected -> throw UnexpectedResponseForState(current, response)
        else -> current
    }

    private fun reduce(current: ReaderState, transport: Action.DisconnectTransport): ReaderState {
        // The transport is closed for every state before the new state is chosen, even when the
        // result is Disconnected or the state is rebuilt. The state mapping runs after the call
        // returns.
        transportNavigator.disconnect()
        // States that must survive a lost link are rebuilt from their own data with the trailing
        // flag set to true. A reboot during an update becomes UpdateApplying, and an approved
        // transaction becomes TransactionCompletedDetachedFromReader. Any state not listed falls
        // back to Disconnected.
        return when(current) {
            is UpdateReaderStates.Rebooting -> DatecsReader.State.UpdateApplying(current.info, current.stats, current.configuration)
            is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting
            is DatecsReader.State.FallingInSleep -> DatecsReader.State.DeepSleep
            is DatecsReader.State.TransactionValidating -> DatecsReader.State.TransactionValidating(
                current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.response, true)
            is DatecsReader.State.TransactionValidated -> DatecsReader.State.TransactionValidated(
                current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload, true)
            is DatecsReader.State.TransactionAuthBatchWaiting -> if (current.approvedPayload != null)
                // A fast-contactless approval already held in approvedPayload is reported as a
                // failed command rather than dropped. Without a payload the reader is simply
                // Disconnected.
                DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                    current.info, current.stats, current.configuration, current.transaction, current.transactionConfig)
            else DatecsReader.State.Disconnected
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                current.info, current.stats, current.configuration, current.transaction, current.transactionConfig)
            is DatecsReader.State.SignatureCollected -> DatecsReader.State.SignatureCollected(
                current.info, current.stats, current.configuration, current.transaction, current.transactionConfig,
                current.merchantInfo, current.payload, current.signature, true)
            is DatecsReader.State.TransactionApproved -> DatecsReader.State.TransactionCompletedDetachedFromReader(
                current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
            else -> DatecsReader.State.Disconnected
        }
    }

    private fun reduce(current: ReaderState, connected: Action.Connected): ReaderState = when {
        // Connecting is compared by equality, while the others are matched by type. Only these
        // four states advance to Unauthorized, and a Connected action in any other state is
        // ignored.
        current == DatecsReader.State.Connecting || current is DatecsReader.State.Sleeping || current is DatecsReader.State.AwaitingAwake
                || current is DatecsReader.State.UpdateReconnecting -> DatecsReader.State.Unauthorized
        else -> current
    }

    /**
     * WakingUp and an update reboot ignore this action. Connecting becomes Sleeping carrying
     * rx.cnData, and any other state starts FallingInSleep.
     */
    private fun reduce(current: ReaderState, rx: Action.AwaitingRx): ReaderState = when (current) {
        is ReaderState.WakingUp, is UpdateReaderStates.Rebooting -> current
        is DatecsReader.State.Connecting -> DatecsReader.State.Sleeping(rx.cnData)
        else -> DatecsReader.State.FallingInSleep
    }

}
