package com.torlatro.sdk.feature.cardreader.payment

/**
 * Sub-states of the approved-message step: first showing, then shown.
 */
interface TransactionApprovedMessageState : TransactionReaderStates.ApprovedMessage {

    /**
     * Completed message is shown on Reader/Device
     */
    interface ShowingApprovedMessage : TransactionApprovedMessageState

    /**
     * Indicates that [ShowingApprovedMessage] message is completed
     */
    interface ApprovedMessageShown : TransactionApprovedMessageState
}
