/*
 * Reader commands for a transaction validator's state: mark a transaction validated with its
 * approved payload, mark it failed with a reason, or restart a transaction after a given failure.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import java.util.UUID

internal sealed interface TransactionValidatorStateReaderCommand : ReaderCommand {
    class SetValidated(val id: UUID, val payload: TransactionApprovedPayload) : TransactionValidatorStateReaderCommand
    class Failed(val id: UUID, val reason: TransactionFailureReason) : TransactionValidatorStateReaderCommand
    class Restart(val transaction: TransactionInfo, val failureReason: TransactionFailureReason) :
        TransactionValidatorStateReaderCommand
}
