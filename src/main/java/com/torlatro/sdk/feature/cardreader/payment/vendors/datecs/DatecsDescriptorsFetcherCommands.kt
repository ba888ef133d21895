package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import java.util.UUID

/**
 * Commands the descriptors fetcher sends to a reader.
 */
sealed class DatecsDescriptorsFetcherCommands : ReaderCommand {
    /** Start reading descriptors with these commands. */
    class SetBatch(val id: UUID, val commands: List<ParametrisedCommand>) : DatecsDescriptorsFetcherCommands()

    /** Run one command of the batch. */
    class RunCommand(val id: UUID, val command: ParametrisedCommand.Builder) : DatecsDescriptorsFetcherCommands()

    /** All answers are in. */
    class SetHasDescriptors(val id: UUID, val descriptors: List<ByteArray>) : DatecsDescriptorsFetcherCommands()

    class Failed(val id: UUID, val reason: TransactionFailureReason) : DatecsDescriptorsFetcherCommands()
}
