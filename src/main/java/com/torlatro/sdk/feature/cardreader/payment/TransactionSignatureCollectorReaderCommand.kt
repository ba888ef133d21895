package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import java.util.UUID

/**
 * Commands the signature collector sends to a reader.
 */
internal sealed class TransactionSignatureCollectorReaderCommand : ReaderCommand {
    class Failed(val transactionId: UUID, val reason: TransactionFailureReason) : TransactionSignatureCollectorReaderCommand()
}
