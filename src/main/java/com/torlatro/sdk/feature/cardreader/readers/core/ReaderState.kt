/*
 * Defines marker interfaces for a reader's states, so callers tell states apart by type checks.
 * NotConfigured and Configuring carry only the reader info. Configured, Ready, WaitingForAmount,
 * Updating and InTransaction each also expose configuration and stats. These five declare the same
 * three properties separately and share no parent but ReaderState. Code that needs configuration
 * or stats must therefore check each of these types.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration

interface ReaderState {
    interface Initial : ReaderState
    interface Disconnecting : ReaderState
    interface Disconnected : ReaderState
    interface Connecting : ReaderState
    interface FallingInSleep : ReaderState
    interface Sleeping : ReaderState
    interface WakingUp : ReaderState
    interface Unknown : ReaderState
    interface NotConfigured : ReaderState {
        val info: CardReaderInfo
    }

    interface Configuring : ReaderState {
        val info: CardReaderInfo
    }

    interface Configured : ReaderState {
        val configuration: ReaderConfiguration
        val info: CardReaderInfo
        val stats: CardReaderStats
    }

    interface Ready : ReaderState {
        val configuration: ReaderConfiguration
        val info: CardReaderInfo
        val stats: CardReaderStats
    }

    interface WaitingForAmount : ReaderState {
        val configuration: ReaderConfiguration
        val info: CardReaderInfo
        val stats: CardReaderStats
    }

    interface Updating : ReaderState {
        val configuration: ReaderConfiguration
        val info: CardReaderInfo
        val stats: CardReaderStats
    }

    interface InTransaction : ReaderState {
        val configuration: ReaderConfiguration
        val info: CardReaderInfo
        val stats: CardReaderStats
    }

    interface Invalid : ReaderState
}
