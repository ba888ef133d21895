/*
 * Maps each factory method to one concrete class, SharedBuffer, RoundBuffer or SharedDataWriter,
 * passing the arguments through unchanged.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk

internal class BuffersFactoryImpl : BuffersFactory {
    override fun sharedBuffer(fetchData: (DataBuffer) -> Unit): DataBuffer =
        SharedBuffer(fetchData)

    override fun roundBuffer(repeatLastValue: Boolean): DataBuffer =
        RoundBuffer(repeatLastValue)

    override fun sharedWriter(write: (DataWriter, DataChunk, Int, Int) -> Boolean): DataWriter =
        SharedDataWriter(write)
}
