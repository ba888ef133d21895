/*
 * Sits between a producer that pushes bytes or an error and consumers that read chunks through
 * readers they open and close; push defaults to the whole array.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk
import java.io.Closeable
import java.io.IOException

internal interface DataBuffer: Closeable {
    fun newReader(): BufferReader
    fun closeReader(reader: BufferReader): Boolean
    fun push(data: ByteArray, offset: Int = 0, size: Int = data.size)
    fun error(error: Throwable)
    @Throws(IOException::class)
    fun read(reader: BufferReader): DataChunk
}
