/*
 * Describes a paired reader for display in three forms, Connected, Sleeping and Disconnected,
 * which all share tag, info and whether a transaction is active. Only Connected holds the live
 * Reader, and both that field and its constructor are internal, so code outside the module can
 * read these states but cannot create Connected ones.
 */
package com.torlatro.sdk.feature.cardreader.readers

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState

/**
 * A paired reader as the app shows it: connected (with battery and update state), asleep or
 * disconnected. [tag] is the reader's address.
 */
sealed class CardReaderState(
    val tag: String,
    val info: CardReaderInfo,
    val hasActiveTransaction: Boolean,
) {
    /**
     * configuring and inTransaction default to false; batteryState may be null.
     */
    class Connected internal constructor(
        tag: String,
        info: CardReaderInfo,
        hasActiveTransaction: Boolean,
        val batteryState: ReaderBatteryState?,
        val updateState: ReaderSoftwareUpdateState,
        val configuring: Boolean = false,
        val inTransaction: Boolean = false,
        internal val reader: Reader,
    ) : CardReaderState(tag, info, hasActiveTransaction)

    class Sleeping(
        tag: String,
        info: CardReaderInfo,
        hasActiveTransaction: Boolean,
    ) : CardReaderState(tag, info, hasActiveTransaction)

    /**
     * Both hasActiveTransaction and disabled default to false.
     */
    class Disconnected(
        tag: String,
        info: CardReaderInfo,
        hasActiveTransaction: Boolean = false,
        val disabled: Boolean = false,
    ) : CardReaderState(tag, info, hasActiveTransaction)

    /**
     * Prints only the subclass name and tag, for example Connected[tag], so info and the reader
     * stay out of logs.
     */
    override fun toString(): String = "${javaClass.simpleName}[$tag]"
}
