/*
 * Gathers one length-prefixed frame from chunks of any size: it first collects six header bytes,
 * then reads the big-endian length in bytes 4 and 5 and grows to header, payload and one trailing
 * byte. Callers loop append until isReady, then call build once.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import kotlin.math.min

internal abstract class CroneDataCollector<T> {
    var command = ByteArray(6)
    private var dataSize = 0
    private var expectedSize = 6

    fun append(
        buffer: ByteArray,
        offset: Int = 0,
        size: Int = buffer.size - offset
    ): Int {
        // Copies no more than is still missing, so extra chunk bytes are left for the caller.
        var end = offset + min(expectedSize - dataSize, size)
        System.arraycopy(buffer, offset, command, dataSize, end - offset)
        dataSize += end - offset

        // Once the 6-byte header is complete, grow to header + payload + checksum
        if (dataSize == expectedSize && dataSize == 6) {
            // Example: length bytes 0x00 0x03 give 3 + 6 + 1 = 10 expected bytes.
            expectedSize =
                (((command[4].toInt() and 0xFF) shl 8) or
                    (command[5].toInt() and 0xFF)) + 6 + 1

            val newCommand = ByteArray(expectedSize)
            System.arraycopy(command, 0, newCommand, 0, command.size)
            // Takes payload bytes left in the same chunk right away; with an 8-byte chunk and 10
            // expected, 2 are copied now and append returns 8.
            val sizeToCopy = min(expectedSize - 6, size - (end - offset))
            System.arraycopy(buffer, end, newCommand, command.size, sizeToCopy)
            dataSize = command.size + sizeToCopy
            command = newCommand
            end += sizeToCopy
        }

        return end
    }

    fun isReady() = expectedSize == dataSize

    abstract fun build(): T
}
