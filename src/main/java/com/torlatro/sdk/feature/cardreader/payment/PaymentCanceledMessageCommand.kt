/*
 * Defines the reader command that tells a reader to display a payment-canceled message and prompt
 * for one transaction.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt

import java.util.UUID

sealed class PaymentCanceledMessageCommand : ReaderCommand {

    class ShowPaymentCanceledMessage(
        val transactionId: UUID,
        val message: String,
        val readerPrompt: ReaderPrompt,
    ) : PaymentCanceledMessageCommand()
}
