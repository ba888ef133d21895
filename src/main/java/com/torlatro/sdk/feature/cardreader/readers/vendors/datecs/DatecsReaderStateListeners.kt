package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

/**
 * Hands each state change of a V2 reader to its [DatecsReaderV2.mutate].
 */
internal class DatecsReaderV2StateFactory(private val reader: DatecsReaderV2) : (ReaderState, ReaderState) -> Unit {
    override fun invoke(old: ReaderState, new: ReaderState) = reader.mutate(old, new)
}

/**
 * Hands each state change of a V3 reader to its [DatecsReaderV3.mutate].
 */
internal fun DatecsReaderV3.stateListener(): (ReaderState, ReaderState) -> Unit = { old, new -> mutate(old, new) }
