package com.torlatro.sdk.feature.cardreader.readers

/**
 * Reads BER-TLV elements (as EMV lays them out) one after another from a part of a buffer.
 */
interface TlvReader {
    /**
     * The next element, or null at the end of the data or when an element runs past it.
     */
    fun next(): TlvTag?

    companion object {
        fun create(buffer: ByteArray, offset: Int, size: Int): TlvReader = TlvReaderImpl(buffer, offset, offset + size)
    }
}

private class TlvReaderImpl(private val buffer: ByteArray, private var position: Int, private val end: Int) : TlvReader {

    override fun next(): TlvTag? {
        if (position >= end) return null
        var index = position
        val first = buffer[index++].toInt() and 0xFF
        var fullTag = first.toLong()
        var tag = (first and 0x1F).toLong()
        // Tag number 0x1F: the number follows in 7-bit groups, the high bit marks "more".
        if (first and 0x1F == 0x1F) {
            tag = 0
            do {
                if (index >= end) return null
                val next = buffer[index++].toInt() and 0xFF
                fullTag = (fullTag shl 8) or next.toLong()
                tag = (tag shl 7) or (next and 0x7F).toLong()
            } while (next and 0x80 != 0)
        }
        if (index >= end) return null
        var length = buffer[index++].toInt() and 0xFF
        // Long form: the low bits give how many length bytes follow.
        if (length and 0x80 != 0) {
            val count = length and 0x7F
            length = 0
            repeat(count) {
                if (index >= end) return null
                length = (length shl 8) or (buffer[index++].toInt() and 0xFF)
            }
        }
        if (length < 0 || length > end - index) return null
        position = index + length
        return TlvTag(fullTag, tag, buffer, index, length)
    }
}
