package com.torlatro.sdk.feature.cardreader.payment

/**
 * Groups the reader states of the card-removal step, each also typed as a removal,
 * approved-message or completing transaction state.
 */
sealed interface RemoveCardState {
    interface ShownRemoveCardApprovedWithTip : TransactionReaderStates.RemoveCard
    interface WaitingCardStatus : TransactionReaderStates.ApprovedMessage
    interface CardStatus : TransactionReaderStates.RemoveCard
    interface RemoveCardMessageShown : TransactionReaderStates.RemoveCard
    interface CardIsRemoved : TransactionReaderStates.Completing
}
