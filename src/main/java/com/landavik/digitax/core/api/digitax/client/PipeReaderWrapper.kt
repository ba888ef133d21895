/*
 * Implements ReaderWrapper over a plain InputStream, decoding multi-byte integers in little-endian
 * order, unlike the big-endian readers of DataInputStream. Fixed-length reads use readFully or a
 * per-byte check, so a stream that ends early raises EOFException instead of returning partial
 * data.
 */
package com.landavik.digitax.core.api.digitax.client

import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.nio.charset.Charset

class PipeReaderWrapper(inputStream: InputStream) : ReaderWrapper {

    private val dataInputStream = DataInputStream(inputStream)

    override suspend fun readString(n: Int, charset: Charset): String {
        val b = ByteArray(n)
        dataInputStream.readFully(b)
        return String(b, charset)
    }


    // Reads a little-endian 32-bit integer
    override suspend fun readInt(): Int {
        val b1 = dataInputStream.read()
        val b2 = dataInputStream.read()
        val b3 = dataInputStream.read()
        val b4 = dataInputStream.read()

        // read() returns -1 at end of stream, so any missing byte makes the OR negative.
        if ((b1 or b2 or b3 or b4) < 0) {
            throw EOFException()
        }

        // Bytes 0x01, 0x00, 0x00, 0x00 give 1.
        return (b4 shl 24) + (b3 shl 16) + (b2 shl 8) + b1
    }

    // Little-endian, unsigned: bytes 0x00, 0x00, 0x80 give 0x800000.
    override suspend fun readInt3Bytes(): Int {
        val b = readNBytes(3)
        return ((b[2].toInt() and 0xFF) shl 16) or ((b[1].toInt() and 0xFF) shl 8) or (b[0].toInt() and 0xFF)
    }

    override suspend fun readShort(): Short {
        val b = readNBytes(2)
        // The low byte is masked so that its sign bit cannot spill into the high byte. Bytes 0x34,
        // 0x12 give 0x1234.
        return ((b[1].toInt() shl 8) or (b[0].toInt() and 0xFF)).toShort()
    }

    override suspend fun readByte(): Byte {
        return dataInputStream.readByte()
    }

    override suspend fun readBoolean(): Boolean {
        return dataInputStream.readBoolean()
    }

    override suspend fun readRawByte(): Byte {
        return dataInputStream.readByte()
    }

    /**
     * Consumes exactly n bytes and returns them rather than discarding them.
     */
    override suspend fun skipBytes(n: Int): ByteArray {
        val b = ByteArray(n)
        dataInputStream.readFully(b)
        return b
    }

    override suspend fun readAll(): List<Byte> {
        // Only the bytes readable now without blocking, which may be fewer than remain in the
        // stream; zero gives an empty list.
        val available = available()
        return readNBytes(available)
    }

    override fun available(): Int = dataInputStream.available()

    override suspend fun readNBytes(n: Int): List<Byte> {
        val b = ByteArray(n)
        dataInputStream.readFully(b)
        return b.toList()
    }

}
