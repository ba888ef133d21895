package com.torlatro.sdk.feature.cardreader.readers

import java.nio.charset.Charset

/**
 * One TLV element: [fullTag] is the tag as its bytes read, [tag] the tag number without the class
 * and constructed bits; the value is [size] bytes of the buffer.
 */
class TlvTag(
    val fullTag: Long,
    val tag: Long,
    private val buffer: ByteArray,
    private val offset: Int,
    val size: Int,
) : Iterable<Byte> {

    operator fun get(index: Int): Byte = buffer[offset + index]

    fun valueAsString(charset: Charset): String = String(buffer, offset, size, charset)

    /**
     * Reads the value as nested elements (for constructed tags).
     */
    fun read(): TlvReader = TlvReader.create(buffer, offset, size)

    override fun iterator(): Iterator<Byte> = (offset until offset + size).map { buffer[it] }.iterator()
}
