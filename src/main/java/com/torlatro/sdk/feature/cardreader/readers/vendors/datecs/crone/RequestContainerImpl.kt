/*
 * Holds a finished request frame: write sends the offset/size slice as one data chunk through the
 * writer, and rawData returns a copy of that slice.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.io.DataChunk

internal class RequestContainerImpl(
    private val buffer: ByteArray,
    private val offset: Int = 0,
    private val size: Int = buffer.size,
) : RequestContainer {
    override fun write(writer: CharacteristicValueWriter) {
        writer.write(DataChunk.wrap(buffer, offset, size))
    }

    override fun rawData(): ByteArray {
        return buffer.copyOfRange(offset, offset + size)
    }
}
