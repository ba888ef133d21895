/*
 * Defines the closed set of commands a transaction authorizer hands to the card reader, each one a
 * ReaderCommand. Most carry the UUID of their transaction, but FastContactlessDeclinedOnHold and
 * FastContactlessRestart carry a TransactionInfo instead. Because the interface is sealed, a when
 * over it can cover every case without an else branch.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import java.util.UUID

internal sealed interface TransactionAuthorizerReaderCommand : ReaderCommand {

    /**
     * Carries already-built commands together with the config. Both payloads default to null, so a
     * batch may carry neither of them.
     */
    class Batch(
        val id: UUID,
        val commands: List<ParametrisedCommand>,
        val transactionConfig: TransactionConfig,
        val approvedPayload: TransactionApprovedPayload? = null,
        val declinedPayload: TransactionDeclinedPayload? = null
    ) : TransactionAuthorizerReaderCommand

    /**
     * Holds a ParametrisedCommand.Builder rather than a built command, unlike Batch.
     */
    class RunCommand(val id: UUID, val command: ParametrisedCommand.Builder) :
        TransactionAuthorizerReaderCommand

    class BatchDone(val id: UUID) :
        TransactionAuthorizerReaderCommand

    /**
     * sendAbort defaults to false, so callers must ask for it explicitly.
     */
    class Failed(
        val id: UUID, val reason: TransactionFailureReason,
        val sendAbort: Boolean = false
    ) :
        TransactionAuthorizerReaderCommand

    class FastContactlessRequest(val id: UUID) : TransactionAuthorizerReaderCommand
    class FastContactlessApproveOnHold(
        val id: UUID,
        val approvedPayload: TransactionApprovedPayload
    ) : TransactionAuthorizerReaderCommand

    class FastContactlessAbort(
        val id: UUID,
        val failureReason: TransactionFailureReason
    ) : TransactionAuthorizerReaderCommand

    class FastContactlessCompletedDetachedFromReader(
        val id: UUID,
        val approvedPayload: TransactionApprovedPayload
    ) : TransactionAuthorizerReaderCommand

    /**
     * Keyed by TransactionInfo, not a UUID.
     */
    class FastContactlessDeclinedOnHold(
        val transaction: TransactionInfo,
        val declinedPayload: TransactionDeclinedPayload
    ) : TransactionAuthorizerReaderCommand

    /**
     * Carries a failure reason alongside the transaction it restarts.
     */
    class FastContactlessRestart(
        val transaction: TransactionInfo,
        val failureReason: TransactionFailureReason
    ) : TransactionAuthorizerReaderCommand

    class FastContactlessFailed(
        val id: UUID,
        val reason: TransactionFailureReason
    ) : TransactionAuthorizerReaderCommand
}
