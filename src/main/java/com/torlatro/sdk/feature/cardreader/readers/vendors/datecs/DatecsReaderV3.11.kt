package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

/**
 * Reducers that turn the current reader state into the next one for each action.
 */
class DatecsReaderV3 : DatecsReader, MultiTransportReader {

    /**
     * Card status is polled only after the approved message was shown for this transaction. Every
     * other state ignores the action.
     */
    private fun reduce(current: ReaderState, status: Action.GetCardStatus): ReaderState {
        return when (current) {
            is State.ApprovedMessageShown -> {
                if (current.transaction.id == status.transactionId) {
                    State.WaitingCardStatus(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                } else {
                    current
                }
            }
            else -> current
        }
    }

    private fun reduce(current: ReaderState, action: Action.ShowRemoveCardMessage): ReaderState {
        return when {
            // A tip counts only when gratuity is a GratuityInfo.Value with an amount of at least
            // 1. Any other gratuity, or an amount of 0 or below, goes straight to the plain
            // remove-card message. For example, an amount of 150 shows the approved-with-tip
            // screen first, while 0 skips it.
            current is RemoveCardState.CardStatus && current.transaction.id == action.command.transactionId ->
                when ((current.transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L) {
                    in 1..Long.MAX_VALUE -> State.ShowingRemoveCardApprovedWithTip(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload,
                        action.command
                    )
                    else -> State.ShowingRemoveCardMessage(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload,
                        action.command
                    )
                }
            // Once the tip screen has been shown, the next ShowRemoveCardMessage for the same
            // transaction moves on to the plain remove-card message. A tipped payment therefore
            // needs two of these actions to reach that message.
            current is RemoveCardState.ShownRemoveCardApprovedWithTip && current.transaction.id == action.command.transactionId ->
                State.ShowingRemoveCardMessage(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload,
                    action.command
                )
            else -> current
        }
    }

    /**
     * The card can be removed from four states, and each leads to CardIsRemoved with the same
     * transaction data. An id mismatch leaves the state unchanged.
     */
    private fun reduce(current: ReaderState, card: Action.RemoveCard): ReaderState {
        return when (current) {
            is State.CardPresentStatus -> {
                if (current.transaction.id == card.transactionId) {
                    State.CardIsRemoved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                } else {
                    current
                }
            }
            is State.ApprovedMessageShown -> {
                if (current.transaction.id == card.transactionId) {
                    State.CardIsRemoved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                } else {
                    current
                }
            }
            is State.RemoveCardMessageShown -> {
                if (current.transaction.id == card.transactionId) {
                    State.CardIsRemoved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                } else {
                    current
                }
            }
            is State.ShownRemoveCardApprovedWithTip -> {
                if (current.transaction.id == card.transactionId) {
                    State.CardIsRemoved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                } else {
                    current
                }
            }
            else -> current
        }
    }


    /**
     * isFastContactlessTx is copied from the approved state so the displayed message keeps the
     * contactless flag.
     */
    private fun reduce(current: ReaderState, action: Action.ShowApprovedMessage): ReaderState {
        return when (current) {
            is State.TransactionApproved -> {
                if (current.transaction.id == action.transactionId) {
                    State.DisplayApprovedMessage(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload,
                        action.message,
                        action.readerPrompt,
                        current.isFastContactlessTx
                    )
                } else {
                    current
                }
            }
            else -> current
        }
    }

    /**
     * ShowingApprovedMessage is tested before the general Approved case. Both lead to
     * ApprovedMessageShown, so a state matching both ends the same way.
     */
    private fun reduce(current: ReaderState, action: Action.SetApprovedMessageShown): ReaderState {
        return when(current) {
            is State.ShowingApprovedMessage -> {
                if (current.transaction.id == action.transactionId) {
                    State.ApprovedMessageShown(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                } else {
                    current
                }
            }
            is TransactionReaderStates.Approved -> {
                if (current.transaction.id == action.transactionId) {
                    State.ApprovedMessageShown(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
                } else {
                    current
                }
            }
            else -> current
        }
    }

    /**
     * The approval payload replaces any earlier one. Only the fast contactless path passes true as
     * the last argument. A listed state whose id does not match is returned as is. Any state not
     * listed here goes to throwIfConnected instead.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionApproved): ReaderState = when(current) {
        is State.TransactionValidated ->
            if (current.transaction.id == action.id)
                State.TransactionApproved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, action.payload, current.isDetachedFromReader)
            else current
        is State.SignatureCollected ->
            if (current.transaction.id == action.id)
                State.TransactionApproved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, action.payload, current.isDetachedFromReader)
            else current
        is State.TransactionAuthFastContactlessApproved ->
            if (current.transaction.id == action.id)
                State.TransactionApproved(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, action.payload, current.isDetachedFromReader, true)
            else current
        else -> throwIfConnected(current, action)
    }

    /**
     * When showFailureMessage is false, the cancel skips the showing step and goes straight to the
     * shown state. Both targets drop transactionConfig and payload and keep only the reason.
     */
    private fun reduce(current: ReaderState, action: Action.ShowPaymentCanceledMessage): ReaderState =
        when(current) {
            is State.TransactionDeclined -> when {
                current.transaction.id == action.transactionId -> {
                    if (current.showFailureMessage) {
                        State.ShowingPaymentCanceledMessage(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.reason,
                            action.message,
                            action.readerPrompt
                        )
                    } else {
                        State.PaymentCanceledMessageShown(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.reason
                        )
                    }
                }
                else -> current
            }
            else -> current
        }

    /**
     * The thank-you message follows only a removed card, and only for the same transaction.
     */
    private fun reduce(current: ReaderState, action: Action.ShowThankYouMessage): ReaderState {
        return when(current) {
            is State.CardIsRemoved -> {
                if (current.transaction.id == action.transactionId) {
                    State.ShowingThankYouMessage(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload,
                        action.message,
                        action.readerPrompt
                    )
                } else {
                    current
                }
            }
            else -> current
        }
    }

    /**
     * A cancel is ignored unless the state belongs to a transaction and its id matches. Each
     * matching state has its own target. States not listed below stay unchanged.
     */
    private fun reduce(current: ReaderState, transaction: Action.CancelTransaction): ReaderState {
        return when (current) {
            // This branch smart-casts the state to TransactionReaderStates, so the else branch can
            // read current.transaction.
            !is TransactionReaderStates -> {
                current
            }
            else -> {
                if (current.transaction.id == transaction.transactionId) {
                    when (current) {
                        is State.TransactionStarted -> {
                            State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                transaction.reason,
                                true
                            )
                        }
                        is State.ShowingWaitingForInstallmentMessage -> {
                            // The state stays the same and only records the cancel reason. The
                            // step in progress is not cut short here.
                            State.ShowingWaitingForInstallmentMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.options,
                                current.message,
                                transaction.reason,
                                current.readerPrompt
                            )
                        }
                        is State.WaitingForInstallment -> {
                            // This passes no final flag, so TransactionDeclined uses its
                            // constructor default here. The neighbouring declines pass true.
                            State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                transaction.reason
                            )
                        }
                        is State.FetchDescriptorsBatch -> {
                            State.FetchDescriptorsCanceled(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                transaction.reason
                            )
                        }
                        is State.HasDescriptors -> {
                            State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                transaction.reason,
                                true
                            )
                        }
                        is State.WaitingForGratuity -> {
                            // The gratuity request type, max percentage and allowCents are passed
                            // on so the cancel can refer back to the original request.
                            State.CancelGratuityRequested(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.requestType,
                                current.maxPercentage,
                                current.allowCents,
                                transaction.reason
                            )
                        }
                        is State.ShowingGratuityErrorMessage -> {
                            // As with the installment message, the error message keeps showing and
                            // only the cancel reason is added.
                            State.ShowingGratuityErrorMessage(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.requestType,
                                current.maxPercentage,
                                current.allowCents,
                                current.error,
                                current.message,
                                transaction.reason,
                                current.readerPrompt
                            )
                        }
                        is State.ShowingTippingAmountError -> {
                            State.CancelGratuityRequested(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.requestType,
                                current.maxPercentage,
                                current.allowCents,
                                transaction.reason
                            )
                        }
                        is State.GratuityErrorMessageShown -> {
                            State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                transaction.reason,
                                true
                            )
                        }
                        is State.TransactionFetchingCardState -> {
                            // Fetching card state and initializing keep their descriptors, context
                            // and command. They take on the cancel reason instead of moving to
                            // another state.
                            State.TransactionFetchingCardState(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.descriptors,
                                current.context,
                                current.command,
                                transaction.reason
                            )
                        }
                        is State.TransactionInitializing -> {
                            State.TransactionInitializing(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.descriptors,
                                current.context,
                                current.command,
                                transaction.reason
                            )
                        }
                        is State.TransactionInitialized -> {
                            // After initialization, or while the reader is messaging, the cancel
                            // goes through TransactionCanceling with false rather than declining
                            // at once.
                            State.TransactionCanceling(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                transaction.reason,
                                false
                            )
                        }
                        is State.TransactionMessageFromReader -> {
                            State.TransactionCanceling(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                transaction.reason,
                                false
                            )
                        }
                        is State.PinEntrance -> {
                            // Both PIN cancels keep the digits entered so far. The cancel reason
                            // is not carried into these states.
                            State.PinEntranceCanceledByApp(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.digits,
                                current.descriptors,
                                current.context
                            )
                        }
                        is State.OnlinePinEntrance -> {
                            State.OnlinePinEntranceCanceledByApp(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.digits,
                                current.transactionConfig
                            )
                        }
                        is State.SignatureCollecting -> {
                            // The signature cancel keeps the payload and merchant info. The cancel
                            // reason is not carried over.
                            State.SignatureCanceled(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.transactionConfig,
                                current.merchantInfo,
                                current.payload
                            )
                        }
                        is State.GratuityTypeNotSupported -> {
                            State.TransactionDeclined(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                null,
                                transaction.reason,
                                true
                            )
                        }
                        else -> current
                    }
                } else {
                    current
                }
            }
        }
    }
}
