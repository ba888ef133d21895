/*
 * Views size bytes of data from offset onward without copying; all indexes count from offset.
 */
package com.torlatro.sdk.io

class DataChunkHolder(
    val data: ByteArray,
    val offset: Int = 0,
    override val size: Int = data.size
) : DataChunk {
    override fun get(index: Int): Byte = data[offset + index]

    override fun iterator(): Iterator<Byte> = data.drop(offset).take(size).iterator()

    override fun toString(): String {
        return "0x${data.toHexString(offset, size)}"
    }

    /**
     * With the default arguments this returns exactly the viewed bytes.
     */
    override fun copyOfRange(fromIndex: Int, toIndex: Int) = data.copyOfRange(offset + fromIndex, offset + toIndex)
}
