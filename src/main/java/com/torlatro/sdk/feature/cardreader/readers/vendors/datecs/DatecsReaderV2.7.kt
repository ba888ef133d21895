package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.DatecsReaderTransportNavigator

class DatecsReaderV2(
    private val transportNavigator: DatecsReaderTransportNavigator,
) : DatecsReader, MultiTransportReader {

    /**
     * This extends AssertionError, which is an Error and not an Exception, so a catch of Exception
     * does not stop it.
     */
    class UnexpectedResponseForState(state: ReaderState, command: CroneCommand) :
        AssertionError("Command $command is not expected in state $state")

    /**
     * Maps each action onto the next reader state.
     */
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
     * While standing by, every response is only recorded as an event.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchStandby,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = DatecsReader.State.TransactionAuthBatchStandby(
        current.info,
        current.stats,
        current.configuration,
        current.transaction,
        current.transactionConfig,
        current.commands,
        current.results,
        current.events + response,
    )

    /**
     * CheckSleep acts only from DeepSleep, and every other state is returned unchanged.
     */
    private fun reduce(current: ReaderState, sleep: Action.CheckSleep): ReaderState =
        if (current is DatecsReader.State.DeepSleep) DatecsReader.State.Connecting else current

    /**
     * A response with the sequence of the pending command completes it; any other
     * response is only recorded as an event.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchWaiting,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = if (command != null && command.sequence == response.sequence) {
        // The matching response completes the pending command. Its raw data is appended to
        // results, and the new state has no pending command. Events are left unchanged.
        DatecsReader.State.TransactionAuthBatch(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results + response.rawData(),
            events = current.events,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload,
        )
    } else {
        // A null command or a sequence mismatch lands here. The response is appended to events and
        // the pending command stays.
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
            current.declinedPayload,
        )
    }

    /**
     * Disconnect is idempotent. Initial, Disconnecting and Disconnected return unchanged, and any
     * other state starts Disconnecting.
     */
    private fun reduce(current: ReaderState, disconnect: Action.Disconnect): ReaderState = when {
        current is ReaderState.Initial
                || current is ReaderState.Disconnecting
                || current is ReaderState.Disconnected -> current

        else -> DatecsReader.State.Disconnecting
    }

    /**
     * A response is tolerated only while not connected. In a connected state it throws
     * UnexpectedResponseForState.
     */
    private fun throwIfConnected(current: ReaderState, response: CroneCommand): ReaderState =
        if (!current.isConnected) {
            current
        } else {
            throw UnexpectedResponseForState(current, response)
        }

    private fun reduce(
        current: ReaderState,
        transport: Action.DisconnectTransport,
    ): ReaderState {
        // This is the one reduce branch with a side effect. The transport is closed on every
        // DisconnectTransport, before the next state is chosen and whatever the current state is.
        transportNavigator.disconnect()

        return when {
            // A transport drop during an update reboot is expected. It moves to UpdateApplying and
            // keeps info, stats and configuration instead of falling to Disconnected.
            current is UpdateReaderStates.Rebooting -> {
                DatecsReader.State.UpdateApplying(
                    current.info,
                    current.stats,
                    current.configuration,
                )
            }

            // An attached reader that loses its transport goes back to Connecting, not
            // Disconnected.
            current is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting

            // FallingInSleep becomes DeepSleep here, and a later CheckSleep turns DeepSleep into
            // Connecting.
            current is DatecsReader.State.FallingInSleep -> DatecsReader.State.DeepSleep

            // The validating state is rebuilt with its trailing flag set to true, so the
            // transaction and response survive the lost transport.
            current is DatecsReader.State.TransactionValidating -> {
                DatecsReader.State.TransactionValidating(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.response,
                    true,
                )
            }

            // Same as validating: the payload is kept and the trailing flag is set to true.
            current is DatecsReader.State.TransactionValidated -> {
                DatecsReader.State.TransactionValidated(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload,
                    true,
                )
            }

            // A waiting batch that already holds an approved payload is reported as a failed
            // fast-contactless command. Without one, the transaction is dropped to Disconnected.
            current is DatecsReader.State.TransactionAuthBatchWaiting -> {
                when {
                    current.approvedPayload != null -> {
                        DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                        )
                    }

                    else -> DatecsReader.State.Disconnected
                }
            }

            // An approval on hold cannot finish without the reader, so it is turned into a failed
            // fast-contactless command.
            current is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> {
                DatecsReader.State.TransactionAuthFastContactlessCommandFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                )
            }

            // The signature and payload are kept, and the trailing flag is set to true.
            current is DatecsReader.State.SignatureCollected -> {
                DatecsReader.State.SignatureCollected(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.merchantInfo,
                    current.payload,
                    current.signature,
                    true,
                )
            }

            // An approved transaction is not lost on disconnect. It becomes completed detached
            // from the reader and carries the payload along.
            current is DatecsReader.State.TransactionApproved -> {
                DatecsReader.State.TransactionCompletedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload,
                )
            }

            else -> DatecsReader.State.Disconnected
        }
    }

    /**
     * Only these four states move to Unauthorized. A Connected action in any other state is
     * ignored. Connecting is matched by equality and the others by type.
     */
    private fun reduce(current: ReaderState, connected: Action.Connected): ReaderState = when {
        current == DatecsReader.State.Connecting
                || current is DatecsReader.State.Sleeping
                || current is DatecsReader.State.AwaitingAwake
                || current is DatecsReader.State.UpdateReconnecting -> DatecsReader.State.Unauthorized
        else -> current
    }

    /**
     * WakingUp and Rebooting keep their state. Connecting becomes Sleeping carrying the action's
     * cnData, and every other state becomes FallingInSleep.
     */
    private fun reduce(current: ReaderState, rx: Action.AwaitingRx): ReaderState {
        return when (current) {
            is ReaderState.WakingUp,
            is UpdateReaderStates.Rebooting
                -> current

            is DatecsReader.State.Connecting -> DatecsReader.State.Sleeping(rx.cnData)
            else -> DatecsReader.State.FallingInSleep
        }
    }
}
