/*
 * Reassembles encrypted response containers from characteristic reads through
 * CroneDataCollectorV2, keeping any unread chunk bytes and partial collector state across calls.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueReader

internal class CroneCommandReaderV2(private val reader: CharacteristicValueReader) :
    CroneEncryptedCommandReader {
    private var offset = 0
    private var builder = CroneDataCollectorV2()
    private var buffer = byteArrayOf()

    override fun close() {
        reader.close()
    }

    override fun read(): ResponseContainer? {
        while (!builder.isReady()) {
            if (offset == buffer.size) {
                // Copies the chunk so later reads cannot alter the bytes still being consumed; a
                // null read returns null.
                reader.read()?.let { it.copyOfRange(0, it.size) }?.also {
                    buffer = it
                    offset = 0
                } ?: return null
            }

            // The collector reports the next unconsumed index, so the loop moves through the chunk
            // without losing bytes.
            offset = builder.append(buffer, offset)
        }

        return builder.build().also {
            builder = CroneDataCollectorV2()
        }
    }
}
