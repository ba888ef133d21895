package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater

class DatecsReaderV1 : DatecsReader {

    /**
     * This extends AssertionError, so it is an Error and not an Exception, and a catch (e:
     * Exception) block will not stop it.
     */
    class UnexpectedActionForState(state: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * Each toString returns only the action name, so the UnexpectedActionForState message never
     * includes the commands, configuration context or message text an action carries.
     */
    sealed class Action {
        object Connect : Action() {
            override fun toString(): String = "Connect"
        }

        object TransportReady : Action() {
            override fun toString(): String = "TransportReady"
        }

        class Response(
            val request: CroneCommand,
            val response: CroneCommand,
        ) : Action() {
            override fun toString(): String = "Response"
        }

        class Request(val command: ReaderCommand) : Action() {
            override fun toString(): String = "Request"
        }

        object CommandTimeout : Action() {
            override fun toString(): String = "CommandTimeout"
        }

        object CommandNotSent : Action() {
            override fun toString(): String = "CommandNotSent"
        }

        object TransportDisconnected : Action() {
            override fun toString(): String = "TransportDisconnected"
        }

        object InvalidTransport : Action() {
            override fun toString(): String = "InvalidTransport"
        }

        object Disconnect : Action() {
            override fun toString(): String = "Disconnect"
        }

        class ConfigurationStart(
            val message: String,
            val context: ReaderConfigurator.ConfigurationContext,
        ) : Action() {
            override fun toString(): String = "ConfigurationStart"
        }
    }

    /**
     * Handles an app-side cancel. The result depends on how far the transaction has got: some
     * states decline at once, some move to a dedicated canceled or canceling state, and some keep
     * their type and only record the reason.
     */
    private fun reduce(
        current: ReaderState,
        transaction: Action.CancelTransaction,
    ): ReaderState {
        var state = current
        // A cancel for another transaction id, or one that arrives outside a transaction state,
        // leaves the state unchanged. A stale cancel therefore never touches a newer transaction.
        if (current is TransactionReaderStates && current.transaction.id == transaction.transactionId) {
            // ShowingWaitingForInstallmentMessage, ShowingGratuityErrorMessage,
            // TransactionFetchingCardState and TransactionInitializing are rebuilt as the same
            // type with the reason set. The step in progress keeps running and the cancel travels
            // with it. Transaction states not listed here ignore the cancel.
            state = when (current) {
                is DatecsReader.State.TransactionStarted -> DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    message = null,
                    reason = transaction.reason,
                    showDeclineDialog = true,
                )

                is DatecsReader.State.ShowingWaitingForInstallmentMessage -> DatecsReader.State.ShowingWaitingForInstallmentMessage(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    options = current.options,
                    message = current.message,
                    reason = transaction.reason,
                )

                is DatecsReader.State.WaitingForInstallment -> DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    message = null,
                    reason = transaction.reason,
                )

                is DatecsReader.State.WaitingForGratuity -> DatecsReader.State.CancelGratuityRequested(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    requestType = current.requestType,
                    maxPercentage = current.maxPercentage,
                    allowCents = current.allowCents,
                    reason = transaction.reason,
                )

                is DatecsReader.State.ShowingGratuityErrorMessage -> DatecsReader.State.ShowingGratuityErrorMessage(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    requestType = current.requestType,
                    maxPercentage = current.maxPercentage,
                    allowCents = current.allowCents,
                    error = current.error,
                    message = current.message,
                    reason = transaction.reason,
                )

                is DatecsReader.State.GratuityErrorMessageShown -> DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    message = null,
                    reason = transaction.reason,
                    showDeclineDialog = true,
                )

                is DatecsReader.State.FetchDescriptorsBatch -> DatecsReader.State.FetchDescriptorsCanceled(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = transaction.reason,
                )

                is DatecsReader.State.HasDescriptors -> DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    message = null,
                    reason = transaction.reason,
                    showDeclineDialog = true,
                )

                is DatecsReader.State.TransactionFetchingCardState -> DatecsReader.State.TransactionFetchingCardState(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    descriptors = current.descriptors,
                    context = current.context,
                    command = current.command,
                    reason = transaction.reason,
                )

                is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionInitializing(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    descriptors = current.descriptors,
                    context = current.context,
                    command = current.command,
                    reason = transaction.reason,
                )

                is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = transaction.reason,
                    showPinEntrance = false,
                )

                is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = transaction.reason,
                    showPinEntrance = false,
                )

                is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntranceCanceledByApp(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = current.digits,
                    descriptors = current.descriptors,
                    context = current.context,
                )

                is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.OnlinePinEntranceCanceledByApp(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = current.digits,
                    transactionConfig = current.transactionConfig,
                )

                is DatecsReader.State.SignatureCollecting -> DatecsReader.State.SignatureCanceled(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    merchantInfo = current.merchantInfo,
                    payload = current.payload,
                )

                is DatecsReader.State.GratuityTypeNotSupported -> DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    message = null,
                    reason = transaction.reason,
                    showDeclineDialog = true,
                )

                else -> current
            }
        }
        return state
    }

    /**
     * Only Configured and WaitingForAmount start a switch to ready. A repeat while either switch
     * is in flight is absorbed. Any other state, including Ready itself, goes to throwIfConnected.
     */
    private fun reduce(
        current: ReaderState,
        ready: Action.SetReady,
    ): ReaderState = when (current) {
        is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToReady(
            current.info,
            current.stats,
            current.configuration,
            ready.message,
        )

        is DatecsReader.State.WaitingForAmount -> DatecsReader.State.SwitchingToReady(
            current.info,
            current.stats,
            current.configuration,
            ready.message,
        )

        is DatecsReader.State.SwitchingToReady,
        is DatecsReader.State.SwitchingToWaitingForAmount,
        -> current

        else -> throwIfConnected(current, ready)
    }

    /**
     * This mirrors SetReady: Configured and Ready start the switch. A repeat during either switch
     * is a no-op, and every other state goes to throwIfConnected.
     */
    private fun reduce(
        current: ReaderState,
        amount: Action.SetWaitingForAmount,
    ): ReaderState = when (current) {
        is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToWaitingForAmount(
            current.info,
            current.stats,
            current.configuration,
            amount.message,
        )

        is DatecsReader.State.Ready -> DatecsReader.State.SwitchingToWaitingForAmount(
            current.info,
            current.stats,
            current.configuration,
            amount.message,
        )

        is DatecsReader.State.SwitchingToReady,
        is DatecsReader.State.SwitchingToWaitingForAmount,
        -> current

        else -> throwIfConnected(current, amount)
    }

    /**
     * Stopping is valid only once the transaction is completed. From there the reader moves on to
     * fetching battery stats.
     */
    private fun reduce(
        current: ReaderState,
        transaction: Action.StopTransaction,
    ): ReaderState = when (current) {
        is DatecsReader.State.TransactionCompleted -> DatecsReader.State.FetchingBatteryStats(
            current.info,
            current.configuration,
            current.stats,
        )

        else -> throwIfConnected(current, transaction)
    }

    /**
     * Every branch returns the state unchanged when the transaction id does not match. States
     * other than the three below ignore the action.
     */
    private fun reduce(
        current: ReaderState,
        transaction: Action.CompleteTransaction,
    ): ReaderState {
        var result = current
        result = when (current) {
            is DatecsReader.State.ThankYouMessageShown -> {
                if (current.transaction.id != transaction.transactionId) current else
                    DatecsReader.State.TransactionCompleted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                    )
            }

            is DatecsReader.State.PaymentCanceledMessageShown -> {
                if (current.transaction.id != transaction.transactionId) result else
                    DatecsReader.State.TransactionCompleted(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                    )
            }

            is DatecsReader.State.TransactionApproved -> {
                // An approved transaction that is still attached to the reader must be completed
                // by the reader flow, so completing it here throws. Only a detached approval
                // completes through this action.
                if (current.transaction.id != transaction.transactionId) result else
                    if (!current.isDetachedFromReader) throw UnexpectedActionForState(
                        current,
                        transaction,
                    ) else {
                        DatecsReader.State.TransactionCompletedDetachedFromReader(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            current.payload,
                        )
                    }
            }

            else -> result
        }
        return result
    }

    /**
     * An update can only begin from Configured. Every other state goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, updating: Action.SetUpdating): ReaderState =
        when (current) {
            is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToUpdating(
                current.info,
                current.stats,
                current.configuration,
                updating.message,
            )

            else -> throwIfConnected(current, updating)
        }

    /**
     * Only states that implement ReaderState.Updating are examined, and any other state passes
     * through unchanged.
     */
    private fun reduce(current: ReaderState, progress: Action.UpdateSetInProgress): ReaderState {
        var state = current
        if (current is ReaderState.Updating) {
            if (current is DatecsReader.State.UpdateStarted) {
                current.run {
                    // This moves Preparing to InProgress with an empty item list and the commands
                    // and context from the action. An UpdateStarted in any other status is left as
                    // it is.
                    if (stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) {
                        val statusProgress = DatecsSoftwareUpdater.Status.InProgress(
                            items = listOf(),
                            commands = progress.commands,
                            context = progress.context,
                        )

                        val s = stats.copy(
                            updateStatus = statusProgress,
                        )
                        state = DatecsReader.State.UpdateStarted(info, s, configuration)
                    }
                }
            } else {
                state = throwIfConnected(current, progress)
            }
        }
        return state
    }

    /**
     * An update failure is recorded only from UpdateStarted, and stats, including the update
     * status, are carried over into UpdateFailed.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateSetFailed): ReaderState {
        var state = current
        if (current is ReaderState.Updating) {
            if (current is DatecsReader.State.UpdateStarted) {
                current.run {
                    state = DatecsReader.State.UpdateFailed(
                        info,
                        stats,
                        configuration,
                        failed.error,
                    )
                }
            } else if (current !is UpdateReaderStates) {
                state = throwIfConnected(current, failed)
            }
        }
        return state
    }

    /**
     * A restart is accepted from UpdateStarted and UpdateFailed regardless of the Updating check.
     * Every other state is returned unchanged and never throws.
     */
    private fun reduce(current: ReaderState, restart: Action.UpdateRestart): ReaderState {
        var state = current
        when (current) {
            is DatecsReader.State.UpdateStarted -> {
                state = current.run {
                    // In Preparing, a new UpdateStarted with identical fields is returned. In any
                    // other status the same instance comes back.
                    if (stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) {
                        DatecsReader.State.UpdateStarted(info, stats, configuration)
                    } else {
                        this
                    }
                }
            }

            is DatecsReader.State.UpdateFailed -> {
                current.run {
                    // The stats from the failed attempt, including its update status, are kept in
                    // the restarted state.
                    state = DatecsReader.State.UpdateStarted(info, stats, configuration)
                }
            }

            else -> Unit
        }
        return state
    }

    /**
     * A batch can only begin from UpdateStarted.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateSetBatch): ReaderState {
        var state = current
        if (current is ReaderState.Updating) {
            if (current is DatecsReader.State.UpdateStarted) {
                current.run {
                    state = DatecsReader.State.UpdateBatch(info, stats, configuration)
                }
            } else {
                state = throwIfConnected(current, batch)
            }
        }
        return state
    }

    /**
     * Commands run only from UpdateBatch, and each command moves it to UpdateBatching.
     */
    private fun reduce(current: ReaderState, command: Action.UpdateRunCommand): ReaderState {
        var state = current
        if (current is ReaderState.Updating) {
            if (current is DatecsReader.State.UpdateBatch) {
                current.run {
                    state = DatecsReader.State.UpdateBatching(
                        info,
                        stats,
                        configuration,
                        command.command,
                    )
                }
            } else {
                state = throwIfConnected(current, command)
            }
        }
        return state
    }

    /**
     * A reboot is entered from UpdateBatch and keeps the command that triggered it.
     */
    private fun reduce(current: ReaderState, rebooting: Action.UpdateSetRebooting): ReaderState {
        var state = current
        if (current is ReaderState.Updating) {
            if (current is DatecsReader.State.UpdateBatch) {
                current.run {
                    state = DatecsReader.State.UpdateRebooting(
                        info,
                        stats,
                        configuration,
                        rebooting.command,
                    )
                }
            } else {
                state = throwIfConnected(current, rebooting)
            }
        }
        return state
    }

    /**
     * Reconnecting is allowed only after UpdateApplying.
     */
    private fun reduce(current: ReaderState, reconnect: Action.UpdateReconnect): ReaderState {
        var state = current
        if (current is ReaderState.Updating) {
            if (current is DatecsReader.State.UpdateApplying) {
                current.run {
                    state = DatecsReader.State.UpdateReconnecting(info, stats, configuration)
                }
            } else {
                state = throwIfConnected(current, reconnect)
            }
        }
        return state
    }

    // The update flow got timeout and we must force this reader to disconnect.
    private fun reduce(current: ReaderState, timeout: Action.UpdateRebootTimeout): ReaderState {
        // The timeout applies only to a rebooting update state. Any other state ignores it rather
        // than throwing, because the reboot may already have finished.
        var state = current
        if (state is UpdateReaderStates.Rebooting) {
            state = DatecsReader.State.Disconnecting
        }
        return state
    }

    /**
     * This is only honoured while a reader message is being shown. The state returns to
     * TransactionInitialized with the action's transaction, and the descriptors and context are
     * kept. No id check is made here.
     */
    private fun reduce(
        current: ReaderState,
        transaction: Action.UpdateTransaction,
    ): ReaderState {
        var result: ReaderState = current
        if (current is DatecsReader.State.TransactionMessageFromReader) {
            current.run {
                result = DatecsReader.State.TransactionInitialized(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction.transaction,
                    descriptors = descriptors,
                    context = context,
                )
            }
        }
        return result
    }
}
