package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater

// This file is an excerpt of the class DatecsReaderV2. It shows the part that reduces
// a reader state by each action, and the members from other parts that this part uses:
//   private fun throwIfConnected(current: ReaderState, action: Action): ReaderState
//   private fun throwIfConnected(current: ReaderState, response: CroneCommand): ReaderState
//   abstract class Action
//   class SetReady : Action()
//   class SetWaitingForAmount : Action()
//   class TransactionApproved : Action()
//   class ShowThankYouMessage : Action()
//   class ShowPaymentCanceledMessage : Action()
//   class CompleteTransaction : Action()
//   class CancelTransaction : Action()
//   class StopTransaction : Action()
//   class SetUpdating : Action()
//   class UpdateRunCommand : Action()
//   class UpdateSetInProgress : Action()
//   class UpdateSetFailed : Action()
//   class UpdateSetBatch : Action()
//   class UpdateRestart : Action()
//   class UpdateSetRebooting : Action()
class DatecsReaderV2(
    override val peripheral: Peripheral
) : DatecsReader,
    MultiTransportReader {

    /**
     * Thrown when an action arrives in a state that cannot accept it. The message names both the
     * state and the action.
     */
    class UnexpectedActionForState(
        state: ReaderState?,
        action: Action
    ) : AssertionError("Action $action is not supported in state $state")

    private fun reduce(
        current: ReaderState,
        action: Action.TransactionApproved
    ): ReaderState = when (current) {
        is State.TransactionValidated -> {
            // A stale approval for a different transaction id is ignored and the current state is
            // kept. The same id check guards every approved path below.
            if (current.transaction.id != action.id) current
            else State.TransactionApproved(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = action.payload,
                isDetachedFromReader = current.isDetachedFromReader
            )
        }

        is State.SignatureCollected -> {
            if (current.transaction.id != action.id) current
            else State.TransactionApproved(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = action.payload,
                isDetachedFromReader = current.isDetachedFromReader
            )
        }

        is DatecsReader.State.TransactionAuthFastContactlessApproved -> {
            // Only the fast contactless path sets isAuthFastContactlessApproved. The other two
            // paths leave the flag at its default.
            if (current.transaction.id != action.id) current
            else State.TransactionApproved(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = action.payload,
                isDetachedFromReader = current.isDetachedFromReader,
                isAuthFastContactlessApproved = true
            )
        }

        else -> this.throwIfConnected(current, action)
    }

    private fun reduce(
        current: ReaderState,
        action: Action.CancelTransaction
    ): ReaderState = when (current) {
        is TransactionReaderStates -> {
            // A cancel for another transaction id leaves the state untouched. Non-transaction
            // states and unlisted transaction states are also returned unchanged, so a stray
            // cancel never throws.
            if (current.transaction.id != action.transactionId) current
            else when (current) {
                is DatecsReader.State.TransactionStarted -> State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    null,
                    reason = action.reason,
                    showFailureMessage = true,
                )
                is State.ShowingWaitingForInstallmentMessage -> State.ShowingWaitingForInstallmentMessage(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    options = current.options,
                    reason = action.reason,
                    message = current.message,
                )
                is State.WaitingForInstallment -> State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    null,
                    reason = action.reason,
                )
                is DatecsReader.State.FetchDescriptorsBatch -> {
                    // Canceling during descriptor fetching ends in FetchDescriptorsCanceled, not a
                    // decline.
                    DatecsReader.State.FetchDescriptorsCanceled(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        reason = action.reason,
                    )
                }
                is DatecsReader.State.HasDescriptors -> {
                    DatecsReader.State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        null,
                        reason = action.reason,
                        showFailureMessage = true,
                    )
                }
                is DatecsReader.State.WaitingForGratuity -> DatecsReader.State.CancelGratuityRequested(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    requestType = current.requestType,
                    maxPercentage = current.maxPercentage,
                    allowCents = current.allowCents,
                    reason = action.reason,
                )
                is State.ShowingGratuityErrorMessage -> State.ShowingGratuityErrorMessage(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    message = current.message,
                    requestType = current.requestType,
                    maxPercentage = current.maxPercentage,
                    allowCents = current.allowCents,
                    error = current.error,
                    reason = action.reason,
                )
                is State.GratuityErrorMessageShown -> State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    null,
                    reason = action.reason,
                    showFailureMessage = true,
                )
                is DatecsReader.State.TransactionFetchingCardState -> {
                    DatecsReader.State.TransactionFetchingCardState(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        context = current.context,
                        command = current.command,
                        descriptors = current.descriptors,
                        reason = action.reason,
                    )
                }
                is DatecsReader.State.TransactionInitializing -> {
                    DatecsReader.State.TransactionInitializing(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        context = current.context,
                        command = current.command,
                        descriptors = current.descriptors,
                        reason = action.reason,
                    )
                }
                is DatecsReader.State.TransactionInitialized -> State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = action.reason,
                    isCommValueChangedToOpen = false
                )
                is DatecsReader.State.TransactionMessageFromReader -> State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = action.reason,
                    isCommValueChangedToOpen = false
                )
                is DatecsReader.State.PinEntrance -> {
                    // No cancel reason is carried into PinEntranceCanceledByApp,
                    // OnlinePinEntranceCanceledByApp or SignatureCanceled. Only the state type
                    // records that the app canceled.
                    DatecsReader.State.PinEntranceCanceledByApp(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        context = current.context,
                        digits = current.digits,
                        descriptors = current.descriptors
                    )
                }

                is DatecsReader.State.OnlinePinEntrance -> {
                    // The online PIN cancel keeps the entered digits and transactionConfig.
                    DatecsReader.State.OnlinePinEntranceCanceledByApp(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = current.digits,
                        transactionConfig = current.transactionConfig
                    )
                }
                is DatecsReader.State.SignatureCollecting ->
                    DatecsReader.State.SignatureCanceled(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        merchantInfo = current.merchantInfo,
                        payload = current.payload,
                        transactionConfig = current.transactionConfig,
                    )
                is DatecsReader.State.GratuityTypeNotSupported -> State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    null,
                    reason = action.reason,
                    showFailureMessage = true,
                )
                else -> current
            }
        }

        else -> current
    }

    /**
     * There is no transaction id check here. Any StopTransaction moves a completed transaction on
     * to fetching battery stats.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.StopTransaction
    ): ReaderState = when (current) {
        is State.TransactionCompleted -> State.FetchingBatteryStats(
            current.info, current.configuration, current.stats
        )
        else -> throwIfConnected(current, action)
    }

    /**
     * Both message-shown states complete the transaction when the id matches. States not listed
     * here keep the current state instead of throwing.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.CompleteTransaction
    ): ReaderState = when (current) {
        is State.ThankYouMessageShown -> {
            if (current.transaction.id != action.transactionId) current
            else State.TransactionCompleted(
                current.info, current.stats, current.configuration, current.transaction
            )
        }

        is State.PaymentCanceledMessageShown -> {
            if (current.transaction.id != action.transactionId) current
            else State.TransactionCompleted(
                current.info, current.stats, current.configuration, current.transaction
            )
        }

        is State.TransactionApproved -> {
            // The id check runs before the detachment check, so an approval for another
            // transaction never throws.
            if (current.transaction.id != action.transactionId) current
            else when {
                // Only an approval detached from the reader may complete straight from
                // TransactionApproved. An attached approval throws UnexpectedActionForState even
                // if the reader is not connected, unlike the throwIfConnected fallbacks elsewhere.
                current.isDetachedFromReader -> {
                    State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        payload = current.payload,
                        transactionConfig = current.transactionConfig,
                    )
                }
                else -> throw UnexpectedActionForState(current, action)
            }
        }

        else -> current
    }

    /**
     * A thank-you message is shown only once the card is removed. In any other state the action is
     * dropped.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.ShowThankYouMessage
    ): ReaderState = when (current) {
        is State.CardIsRemoved -> {
            if (current.transaction.id != action.transactionId) current
            else State.ShowingThankYouMessage(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload,
                message = action.message
            )
        }

        else -> current
    }

    private fun reduce(
        current: ReaderState,
        action: Action.ShowPaymentCanceledMessage
    ): ReaderState = when (current) {
        is State.TransactionDeclined -> {
            // The reason on the message states comes from the decline, not from the action.
            if (current.transaction.id != action.transactionId) current
            else when {
                // Declines built with showFailureMessage go through ShowingPaymentCanceledMessage
                // first. Otherwise the message step is skipped and the state lands directly on
                // PaymentCanceledMessageShown.
                current.showFailureMessage -> State.ShowingPaymentCanceledMessage(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.reason,
                    message = action.message
                )
                else -> State.PaymentCanceledMessageShown(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.reason
                )
            }
        }
        else -> current
    }

    /**
     * While a switch to Ready or WaitingForAmount is already pending, a repeated SetReady is a
     * no-op rather than an error.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetReady
    ): ReaderState = when (current) {
        is State.Configured -> {
            // This side effect runs only on the Configured path. Reaching SwitchingToReady from
            // WaitingForAmount does not call onReaderReady.
            DatecsV2CrashHub.onReaderReady(peripheral.address)
            DatecsReader.State.SwitchingToReady(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                message = action.message
            )
        }

        is State.WaitingForAmount -> DatecsReader.State.SwitchingToReady(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        is DatecsReader.State.SwitchingToReady, is DatecsReader.State.SwitchingToWaitingForAmount -> current

        else -> throwIfConnected(current, action)
    }

    /**
     * Entered from Configured or Ready. A pending switch absorbs the action, and any other state
     * goes through throwIfConnected.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetWaitingForAmount
    ): ReaderState = when (current) {
        is State.Configured -> DatecsReader.State.SwitchingToWaitingForAmount(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        is DatecsReader.State.Ready -> DatecsReader.State.SwitchingToWaitingForAmount(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        is DatecsReader.State.SwitchingToReady, is DatecsReader.State.SwitchingToWaitingForAmount -> current
        else -> throwIfConnected(current, action)
    }

    /**
     * An update can start only from Configured.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetUpdating
    ): ReaderState = when (current) {
        is State.Configured -> DatecsReader.State.SwitchingToUpdating(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        else -> throwIfConnected(current, action)
    }

    /**
     * States outside Updating ignore the action. Updating states other than UpdateStarted go
     * through throwIfConnected.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateSetInProgress
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> {
                // Progress is recorded only while the updater status is still Preparing. A
                // repeated UpdateSetInProgress after that leaves the state as it is.
                val status = current.stats.updateStatus
                when (status) {
                    is DatecsSoftwareUpdater.Status.Preparing -> {
                        // The new InProgress status starts with an empty first list and takes its
                        // commands and context from the action.
                        val newStatus = DatecsSoftwareUpdater.Status.InProgress(
                            emptyList(),
                            action.commands,
                            action.context
                        )
                        // Only updateStatus changes here. The other stats fields are copied from
                        // the current state.
                        DatecsReader.State.UpdateStarted(
                            info = current.info,
                            stats = current.stats.copy(updateStatus = newStatus),
                            configuration = current.configuration
                        )
                    }
                    else -> current
                }
            }
            else -> throwIfConnected(current, action)
        }
        else -> current
    }

    /**
     * Within Updating, UpdateStarted is matched before the broader UpdateReaderStates branch, so
     * it becomes UpdateFailed. Any other update state absorbs the failure unchanged. Non-updating
     * states are also left unchanged.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateSetFailed
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> DatecsReader.State.UpdateFailed(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                error = action.error
            )
            is UpdateReaderStates -> current
            else -> throwIfConnected(current, action)
        }

        else -> current
    }

    /**
     * In Preparing, a fresh UpdateStarted with the same fields replaces current. From
     * UpdateFailed, the stats are kept as they were, including their updateStatus.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateRestart
    ): ReaderState = when (current) {
        is DatecsReader.State.UpdateStarted -> when (current.stats.updateStatus) {
            is DatecsSoftwareUpdater.Status.Preparing -> DatecsReader.State.UpdateStarted(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )
            else -> current
        }

        is DatecsReader.State.UpdateFailed -> DatecsReader.State.UpdateStarted(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration
        )

        else -> current
    }

    /**
     * A batch is opened only from UpdateStarted. Outside Updating, the action is ignored.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateSetBatch
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> DatecsReader.State.UpdateBatch(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )
            else -> throwIfConnected(current, action)
        }
        else -> current
    }

    /**
     * Commands run only from UpdateBatch, and the resulting UpdateBatching state carries the
     * action's command.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateRunCommand
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is DatecsReader.State.UpdateBatch -> DatecsReader.State.UpdateBatching(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                command = action.command
            )
            else -> throwIfConnected(current, action)
        }
        else -> current
    }

    /**
     * Like UpdateRunCommand, this is accepted only from UpdateBatch. The reboot command is kept on
     * UpdateRebooting.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateSetRebooting
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is DatecsReader.State.UpdateBatch -> DatecsReader.State.UpdateRebooting(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                command = action.command
            )
            else -> throwIfConnected(current, action)
        }
        else -> current
    }
}
