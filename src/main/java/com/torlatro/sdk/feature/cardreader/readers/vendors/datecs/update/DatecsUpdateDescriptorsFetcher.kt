package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus

/**
 * Finds out, after configuration, whether the reader's software needs an update: it runs the
 * backend's descriptor commands on the reader and ends with the update [Command.Done] status.
 */
internal interface DatecsUpdateDescriptorsFetcher : ReaderStateManager {
    sealed class Command : ReaderCommand {
        class Batch(val context: String, val commands: List<ParametrisedCommand>) : Command()
        class RunCommand(val command: ParametrisedCommand.Builder) : Command()
        class Done(val status: ReaderUpdateStatus) : Command()
        class Failed(val error: ReaderConfigurator.Error, val message: String) : Command()
    }
}
