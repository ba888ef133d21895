/*
 * Commands a reader receives to display an approved-transaction message or to record that the
 * message was shown.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import java.util.UUID

sealed class TransactionApprovedMessageCommand : ReaderCommand {

    class ShowApprovedMessage(
        val transactionId: UUID,
        val message: String,
        val readerPrompt: ReaderPrompt
    ) : TransactionApprovedMessageCommand()

    /**
     * Sent after the display delay ends, or right away when no message is shown.
     */
    class SetApprovedMessageShown(val transactionId: UUID) : TransactionApprovedMessageCommand()
}
