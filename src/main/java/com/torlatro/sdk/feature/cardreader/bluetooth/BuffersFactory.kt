/*
 * Creates the buffer and writer kinds, so callers never name the concrete classes.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk

internal interface BuffersFactory {
    fun sharedBuffer(fetchData: (DataBuffer) -> Unit): DataBuffer
    fun roundBuffer(repeatLastValue: Boolean): DataBuffer
    fun sharedWriter(write: (DataWriter, DataChunk, Int, Int) -> Boolean): DataWriter
}
