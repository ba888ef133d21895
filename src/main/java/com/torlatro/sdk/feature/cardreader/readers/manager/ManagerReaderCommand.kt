/*
 * Declares the commands the state observer sends through Reader.command. They cover connection
 * control, stopping a transaction and requesting info, plus display commands that carry a
 * translated message and a prompt.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt

internal interface ManagerReaderCommand : ReaderCommand {
    object Connect : ReaderCommand

    object Disconnect : ReaderCommand
    object StopTransaction : ReaderCommand

    class SetUpdating(val message: String, val readerPrompt: ReaderPrompt) : ReaderCommand
    class SetWaitingAmount(val message: String, val readerPrompt: ReaderPrompt) : ReaderCommand
    /**
     * showIdle comes from shouldShowIdle, which is false only for an active transaction on a
     * DatecsV3 reader.
     */
    class SetReadyState(val showIdle: Boolean, val message: String, val readerPrompt: ReaderPrompt) : ReaderCommand

    object GetInfo : ReaderCommand
}
