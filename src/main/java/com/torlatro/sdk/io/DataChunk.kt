/*
 * Read-only view over a run of bytes; wrap builds one over part of an existing array.
 */
package com.torlatro.sdk.io

interface DataChunk {
    val size: Int

    fun get(index: Int): Byte

    operator fun iterator(): Iterator<Byte>

    override fun toString(): String

    fun copyOfRange(fromIndex: Int = 0, toIndex: Int = size): ByteArray

    companion object {
        fun wrap(data: ByteArray, offset: Int = 0, size: Int = data.size): DataChunk = DataChunkHolder(data, offset, size)
    }
}
