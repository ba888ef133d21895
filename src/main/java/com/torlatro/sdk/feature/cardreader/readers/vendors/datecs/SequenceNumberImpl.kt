package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

/**
 * Sequence numbers of the frames a reader sends: 1 to 255, then 1 again. 0 stays free, because
 * the reader marks its events with it.
 */
internal class SequenceNumberImpl {
    private var value = 0

    @Synchronized
    fun nextValue(): Short {
        value = value % 255 + 1
        return value.toShort()
    }
}
