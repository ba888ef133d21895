/*
 * Assembles an outgoing frame: six header bytes, a copy of the chosen payload slice, and a
 * trailing XOR checksum over everything before it.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.readers.calculateXorChecksum

internal class CommandBuilder(private val sequence: Short, private val command: Int) {
    private var data = byteArrayOf()
    private var dataOffset = 0
    private var dataSize = 0

    fun data(
        data: ByteArray,
        offset: Int = 0,
        size: Int = data.size - offset
    ) = apply {
        this.data = data
        dataOffset = offset
        dataSize = size
    }

    fun build(): CroneCommand {
        // Seven extra bytes are the six header bytes plus the checksum, so a 3-byte payload gives
        // a 10-byte frame with its checksum at index 9.
        val full = ByteArray(7 + dataSize)
        full[0] = sequence.toByte()
        full[1] = (command.shr(8) and 0xFF).toByte()
        full[2] = (command and 0xFF).toByte()
        // Byte 3 (status) is never written and stays zero; payload length goes big-endian into
        // bytes 4 and 5.
        full[4] = (dataSize.shr(8) and 0xFF).toByte()
        full[5] = (dataSize and 0xFF).toByte()

        System.arraycopy(data, dataOffset, full, 6, dataSize)
        full[full.lastIndex] = full.calculateXorChecksum(0, full.lastIndex)

        return CroneCommandImpl(full)
    }
}
