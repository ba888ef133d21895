/*
 * Reads little-endian integers and raw byte runs in sequence from a byte array, with every call
 * advancing one shared buffer position. The unsigned readers mask the matching signed read into a
 * non-negative Long.
 */
package com.landavik.digitax.core.api.digitax

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class BinaryReader(data: ByteArray) {
    private val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

    fun readUInt32(): Long = buffer.int.toLong() and 0xFFFF_FFFFL
    /**
     * For example, bytes FF FF FF give -1 from readInt24, and masking turns that into 16777215.
     */
    fun readUInt24(): Long = readInt24() and 0xFF_FF_FFL
    fun readUInt16(): Long = readInt16() and 0xFFFFL
    fun readUInt8(): Long = readInt8() and 0xFFL

    fun readInt32(): Long = buffer.int.toLong()
    // Little-endian 3-byte value; the most significant byte carries the sign.
    fun readInt24(): Long = ((buffer.get().toInt() and 0xFF) + ((buffer.get().toInt() and 0xFF) shl 8) + (buffer.get().toInt() shl 16)).toLong()
    fun readInt16(): Long = buffer.short.toLong()
    fun readInt8(): Long = buffer.get().toLong()

    /**
     * Throws BufferUnderflowException when fewer than size bytes remain.
     */
    fun read(size: Int): ByteArray = ByteArray(size).also { buffer.get(it) }
    fun hasRemaining(): Boolean = buffer.hasRemaining()
    /**
     * ByteBuffer.position throws IllegalArgumentException if the new position falls outside zero
     * to the limit.
     */
    fun backtrack(size: Int) { buffer.position(buffer.position() - size) }
    fun skip(size: Int) { buffer.position(buffer.position() + size) }
}
