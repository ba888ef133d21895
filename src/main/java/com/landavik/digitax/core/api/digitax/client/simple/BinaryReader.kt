/*
 * Reads little-endian integers, raw byte runs and strings in order from a wrapped byte array, with
 * each read advancing one shared buffer position. Unsigned reads mask the signed results, and
 * reads past the end fail with ByteBuffer's BufferUnderflowException.
 */
package com.landavik.digitax.core.api.digitax.client.simple

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

class BinaryReader(data: ByteArray) {

    private val buffer: ByteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

    fun readUInt32(): Long {
        return (readInt32() and 0xffffffffL)
    }

    fun readUInt24(): Long {
        return (readInt24() and 0xffffffL)
    }

    fun readUInt16(): Long {
        return (readInt16() and 0xffffL)
    }

    fun readUInt8(): Long {
        return (readInt8() and 0xffL)
    }

    fun readInt32(): Long {
        return buffer.int.toLong()
    }

    /**
     * Assembles three bytes, low byte first, and leaves only the top byte unmasked so its sign
     * extends: bytes 01 00 FF give 1 + 0 - 65536 = -65535, which readUInt24 masks to 16711681.
     */
    fun readInt24(): Long {
        return (
                    (buffer.get().toInt() and 0xff)
                    + (buffer.get().toInt().and(0xff) shl 8)
                    + (buffer.get().toInt() shl 16)
                ).toLong()
    }

    fun readInt16(): Long {
        return buffer.short.toLong()
    }

    fun readInt8(): Long {
        return buffer.get().toLong()
    }

    fun read(size: Int): ByteArray {
        val result = ByteArray(size)
        buffer.get(result)
        return result
    }

    fun readString(size: Int, charset: Charset): String {
        val bytes = read(size)
        return String(bytes, charset)
    }

    /**
     * Counts the unread bytes, so it is zero once every byte has been consumed.
     */
    fun available(): Int {
        return buffer.limit() - buffer.position()
    }

    // Positions are moved through Buffer so the calls bind to Buffer's methods, not ByteBuffer's covariant overrides.
    fun skip(size: Int) {
        val limit = (buffer as Buffer).limit()
        val newPosition = (buffer as Buffer).position() + size
        // Stops at the limit, so skipping past the end leaves the reader exhausted instead of
        // throwing.
        if (limit < newPosition) {
            (buffer as Buffer).position(limit)
        } else {
            (buffer as Buffer).position(newPosition)
        }
    }

    fun readAll(): ByteArray {
        return read(buffer.remaining())
    }

}
