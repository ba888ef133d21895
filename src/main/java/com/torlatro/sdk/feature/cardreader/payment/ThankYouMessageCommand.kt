package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import java.util.UUID

/**
 * The single command the thank-you step sends: show the given text and prompt on the reader for
 * the identified transaction.
 */
sealed class ThankYouMessageCommand : ReaderCommand {
    class ShowThankYouMessage(
        val transactionId: UUID,
        val message: String,
        val readerPrompt: ReaderPrompt
    ) : ThankYouMessageCommand()
}
