/*
 * Closeable sink that writes one chunk to a characteristic and throws IOException on failure.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk
import java.io.Closeable
import java.io.IOException

internal interface CharacteristicValueWriter : Closeable {
    @Throws(IOException::class)
    fun write(data: DataChunk)
}
