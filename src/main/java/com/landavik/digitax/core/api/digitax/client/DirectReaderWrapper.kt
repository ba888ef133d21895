/*
 * Reads fixed-size fields from an InputStream and passes the raw bytes to an Encoding, which turns
 * them into strings, ints, shorts, bytes and booleans. Every typed read goes through readBytes.
 * For streams that are not in memory, readBytes first waits until enough bytes are available, then
 * copies them one by one and records each in debugBuffer.
 */
package com.landavik.digitax.core.api.digitax.client

import java.io.ByteArrayInputStream
import java.io.EOFException
import java.io.InputStream
import java.nio.charset.Charset

class DirectReaderWrapper(
    private val inputStream: InputStream,
    private val encoding: Encoding
) : ReaderWrapper {

    /**
     * Grows with every byte taken through readBytes and is not cleared here; readAll does not add
     * to it.
     */
    private val _debugBuffer = mutableListOf<Byte>()
    val debugBuffer: List<Byte> get() = _debugBuffer

    override suspend fun readString(n: Int, charset: Charset): String {
        val array = readBytes(n)
        return encoding.decodeString(array, charset)
    }

    override suspend fun readInt(): Int {
        val array = readBytes(4)
        return encoding.decodeInt(array)
    }

    override suspend fun readInt3Bytes(): Int {
        val array = readBytes(3)
        return encoding.decodeInt3Bytes(array)
    }

    override suspend fun readShort(): Short {
        val array = readBytes(2)
        return encoding.decodeShort(array)
    }

    override suspend fun readByte(): Byte {
        val array = readBytes(1)
        return encoding.decodeByte(array)
    }

    override suspend fun readBoolean(): Boolean {
        // Any decoded byte other than zero counts as true, so a decoded value of 2 reads as true.
        return readByte() != 0.toByte()
    }

    override suspend fun skipBytes(n: Int): ByteArray {
        return readBytes(n)
    }

    override suspend fun readRawByte(): Byte {
        // Skips the Encoding and returns the byte exactly as it came off the stream.
        return readBytes(1).first()
    }

    override suspend fun readNBytes(n: Int): List<Byte> {
        TODO("not implemented")
    }

    override suspend fun readAll(): List<Byte> {
        val buffer = mutableListOf<Byte>()
        while (true) {
            val byte = inputStream.read()
            // read() blocks until data arrives or the stream ends, so this returns only at end of
            // stream.
            if (byte < 0) break
            buffer.add(byte.toByte())
        }
        return buffer
    }


    private suspend fun readBytes(n: Int): ByteArray {
        // Streams other than in-memory ones are polled until enough bytes have arrived
        if (inputStream !is ByteArrayInputStream) {
            // Rechecks after each one-millisecond delay; for n = 4 with 3 bytes available, it
            // keeps suspending until a fourth byte arrives.
            while (inputStream.available() < n) {
                kotlinx.coroutines.delay(1)
            }
        }

        val result = ByteArray(n)
        for (i in 0 until n) {
            val byte = inputStream.read()
            // When an in-memory stream is too short, the read stops here; bytes already read are
            // lost from result but stay in debugBuffer.
            if ( byte < 0 ) throw EOFException()
            val b = byte.toByte()
            result[i] = b
            _debugBuffer.add(b)
        }
        return result
    }

    override fun available(): Int {
        return inputStream.available()
    }

    companion object {
        private const val TAG = "EncodedWrappers"
    }
}
