/*
 * Closeable source of characteristic values; read may return null and throws IOException on
 * failure.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk
import java.io.Closeable
import java.io.IOException

internal interface CharacteristicValueReader: Closeable {
    @Throws(IOException::class)
    fun read(): DataChunk?
}
