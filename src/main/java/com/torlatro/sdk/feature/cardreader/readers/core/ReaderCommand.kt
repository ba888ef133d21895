package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Sealed, so a when over commands must cover every case.
 */
interface ReaderCommand {
    object WakeUp : ReaderCommand
}
