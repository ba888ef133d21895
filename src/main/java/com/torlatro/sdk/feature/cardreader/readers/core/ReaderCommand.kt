package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Sealed, so a when over commands must cover every case.
 */
sealed interface ReaderCommand {
    object WakeUp : ReaderCommand
}
