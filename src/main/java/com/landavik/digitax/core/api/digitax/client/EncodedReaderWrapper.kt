/*
 * Reads a stream in which each logical byte travels as two stream bytes, and passes each chunk to
 * the given Encoding to decode. Fixed-size reads go through readBytes, which waits for data, fails
 * at end of stream and records every received byte in debugBuffer. readAll and readNBytes read
 * pairs directly instead.
 */
package com.landavik.digitax.core.api.digitax.client

import java.io.ByteArrayInputStream
import java.io.EOFException
import java.io.InputStream
import java.nio.charset.Charset
import kotlinx.coroutines.delay

class EncodedReaderWrapper(
    private val inputStream: InputStream,
    private val encoding: Encoding,
) : ReaderWrapper {

    /**
     * Holds each raw byte that readBytes takes, before decoding; pairs read through readPair are
     * not recorded.
     */
    private val _debugBuffer = mutableListOf<Byte>()
    val debugBuffer: List<Byte> get() = _debugBuffer

    /**
     * n counts decoded characters, so n = 5 reads 10 stream bytes.
     */
    override suspend fun readString(n: Int, charset: Charset): String =
        encoding.decodeString(readBytes(n * 2), charset)

    override suspend fun readInt(): Int = encoding.decodeInt(readBytes(8))
    override suspend fun readInt3Bytes(): Int = encoding.decodeInt3Bytes(readBytes(6))
    override suspend fun readShort(): Short = encoding.decodeShort(readBytes(4))
    override suspend fun readByte(): Byte = encoding.decodeByte(readBytes(2))
    /**
     * Any nonzero decoded byte counts as true.
     */
    override suspend fun readBoolean(): Boolean = readByte().toInt() != 0
    override suspend fun skipBytes(n: Int) = readBytes(n * 2)

    /**
     * Consumes one stream byte as it arrives, without decoding it.
     */
    override suspend fun readRawByte(): Byte = readBytes(1)[0]

    override suspend fun readAll(): List<Byte> = buildList {
        val tmp = ByteArray(2)
        // Stops at the first pair that cannot be filled, so a lone trailing byte is consumed but
        // not added.
        while (readPair(tmp) == 2) {
            add(encoding.decodeByte(tmp))
        }
    }

    override suspend fun readNBytes(n: Int): List<Byte> = buildList {
        val tmp = ByteArray(2)
        repeat(n) {
            val length = readPair(tmp)
            if(length < 2) throw EOFException()
            add(encoding.decodeByte(tmp))
        }
    }

    /**
     * Loops because read may return fewer bytes than asked; the result is below 2 only when the
     * stream ended first.
     */
    private fun readPair(tmp: ByteArray): Int {
        var count = 0
        while (count < 2) {
            val length = inputStream.read(tmp, count, 2 - count)
            if (length < 0) break
            count += length
        }
        return count
    }

    private suspend fun readBytes(n: Int): ByteArray {
        // Streams other than in-memory ones are polled until enough bytes are buffered
        if(inputStream !is ByteArrayInputStream) {
            // Suspends in 1 ms steps until n bytes are reported available; if no data arrives, it
            // never returns.
            while (inputStream.available() < n) {
                delay(1)
            }
        }
        return ByteArray(n).apply {
            for (index in indices) {
                val received = inputStream.read()
                if(received < 0) throw EOFException()
                val received8BitValue = received.toByte()
                set(index, received8BitValue)
                _debugBuffer += received8BitValue
            }
        }
    }

    /**
     * Counts decoded bytes, so 7 available stream bytes give 3.
     */
    override fun available(): Int = inputStream.available() / 2

    companion object {
        private const val TAG = "EncodedWrappers"
    }

}
