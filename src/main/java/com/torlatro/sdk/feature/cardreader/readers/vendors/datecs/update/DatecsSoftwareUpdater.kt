/*
 * Declares the vocabulary for a Datecs reader software update: the commands sent to the reader,
 * the context carried through an update session, and the statuses that report progress. Preparing
 * holds the reader's responses before any command list exists. InProgress pairs the command list
 * with the results gathered so far, and its progress comes from their two counts.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError

interface DatecsSoftwareUpdater {
    sealed class Command : ReaderCommand {
        object RebootTimeout : Command()
        class SetFailed(val error: UpdateReaderError) : Command()
        class SetInProgress(val commands: List<ParametrisedCommand>, val context: UpdateContext) : Command()
        class SetRebooting(val command: ParametrisedCommand.Builder) : Command()
        class RunCommand(val command: ParametrisedCommand.Builder) : Command()
        object Reconnect : Command()
        object SetBatch : Command()
        object Restart : Command()
    }

    /**
     * The session id, a context string sent with update requests, the command run after the batch
     * ends, and the client used for update requests. The implementation compares the session, as
     * text, with a stored update's hash.
     */
    class UpdateContext(val session: Long, val context: String, val finalizeCommand: ParametrisedCommand, val networkClient: NetworkClient)

    sealed class Status : ReaderUpdateStatus {
        /**
         * Reported before any command list exists, so progress stays at zero.
         */
        class Preparing(val responses: List<ByteArray>, val context: UpdateContext) : Status(), ReaderUpdateStatus.InProgress {
            override fun toString() = "Preparing"
            override val progress: Double
                get() = 0.0
        }

        class InProgress(val results: List<ByteArray>, val commands: List<ParametrisedCommand>, val context: UpdateContext) : Status(), ReaderUpdateStatus.InProgress {
            override fun toString() = "InProgress ${results.size}/${commands.size}"

            /**
             * Computed once when the status is built. For example, 3 results of 12 commands give 3
             * * 100.0 / 12 = 25.0. An empty command list with no results gives NaN.
             */
            override val progress: Double = results.size * 100.0 / commands.size
        }
    }
}
