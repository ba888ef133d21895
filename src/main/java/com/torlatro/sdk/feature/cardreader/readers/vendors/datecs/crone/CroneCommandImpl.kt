/*
 * Reads a command frame in place from a shared byte array, decoding header fields once when the
 * object is built. All payload accessors start six bytes past the offset, so with offset 2 and
 * length 10 the header spans indices 2 to 7, the payload 8 to 10 and the checksum 11.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.readers.TlvReader
import com.torlatro.sdk.feature.cardreader.readers.calculateXorChecksum
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.io.DataChunk
import com.torlatro.sdk.io.toHexString

// Layout: 6-byte header (sequence, command, status, payload size), payload, XOR checksum
internal class CroneCommandImpl(
    val buffer: ByteArray,
    val offset: Int = 0,
    val length: Int = buffer.size
) : CroneCommand {
    /**
     * Masked to 0..255 so the signed byte never yields a negative sequence.
     */
    override val sequence = (buffer[offset].toInt() and 0xFF).toShort()
    /**
     * Bytes 1 and 2 form a big-endian 16-bit command code, for example 0x01 0x02 gives 0x0102.
     */
    override val command =
        ((buffer[offset + 1].toInt() and 0xFF) shl 8) or
            (buffer[offset + 2].toInt() and 0xFF)
    override val status = (buffer[offset + 3].toInt() and 0xFF)
    override val size =
        ((buffer[offset + 4].toInt() and 0xFF) shl 8) or
            (buffer[offset + 5].toInt() and 0xFF)

    /**
     * Computes the XOR checksum over every frame byte except the last and compares it with that
     * final byte.
     */
    override val isValid =
        buffer.calculateXorChecksum(offset, length - 1) == buffer[offset + length - 1]
    override val isEvent = sequence.toInt() == 0

    /**
     * Skips the header and yields only the size payload bytes; the checksum is excluded because
     * take stops at size.
     */
    override fun asSequence() = buffer.asSequence().drop(offset + 6).take(size)

    override fun encrypt(encryption: ChannelEncryption?, session: Int) = if (encryption == null) {
        RequestContainer.wrap(buffer, offset, length)
    } else {
        RequestContainer.wrap(encryption, session, sequence.toInt(), buffer, offset, length)
    }

    /**
     * Index is relative to the payload start, so get(0) is the seventh frame byte.
     */
    override fun get(index: Int) = buffer[offset + 6 + index]

    /**
     * Returns a fresh copy, so callers may change it without touching the shared buffer.
     */
    override fun rawData(): ByteArray = buffer.copyOfRange(offset, offset + length)

    override fun tlvReader(): TlvReader =
        TlvReader.create(buffer, offset + 6, size)

    override fun toString() = "0x${buffer.toHexString(offset, length)}"

    override fun write(writer: CharacteristicValueWriter) {
        writer.write(DataChunk.wrap(buffer, offset, length))
    }
}
