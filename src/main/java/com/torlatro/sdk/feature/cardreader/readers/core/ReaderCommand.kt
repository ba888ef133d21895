package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * A command to a reader; the readers, the state managers and the payment side each declare their
 * own commands.
 */
interface ReaderCommand {
    object WakeUp : ReaderCommand
}
