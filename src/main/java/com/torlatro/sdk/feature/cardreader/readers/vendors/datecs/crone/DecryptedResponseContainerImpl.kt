/*
 * Reads a decrypted container from its inherited buffer window: header fields come from fixed
 * offsets, validity comes from a SHA-256 check, and toCommand exposes the payload as a command
 * frame. Callers should check isValid before toCommand, since an empty payload throws there.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.io.toHexString
import java.security.MessageDigest

// Layout: 6-byte container header, 8-byte payload header (sequence, session, size),
// payload, then a SHA-256 hash and one trailing byte
internal class DecryptedResponseContainerImpl(
    buffer: ByteArray,
    offset: Int = 0,
    bufferSize: Int = buffer.size - offset
) : ResponseContainerBase(buffer, offset, bufferSize), DecryptedResponseContainer {
    /**
     * Hashes every byte except the last 33 and compares the 32-byte digest with the bytes starting
     * 33 from the end, so the final byte is outside both; a zero size is invalid without hashing.
     */
    override val isValid by lazy {
        if (size == 0)
            false
        else
            digest()
                .let {
                    it.update(buffer, offset, bufferSize - 33)
                    it.digest()
                }.withIndex()
                .all { buffer[offset + bufferSize - 33 + it.index] == it.value }
    }

    /**
     * All three header fields need more than 14 bytes; otherwise sequence and session are -1 and
     * size is 0.
     */
    override val sequence = with(offset + 6) {
        if (14 < bufferSize)
            ((buffer[this].toInt() and 0xFF) shl 8) or (buffer[this + 1].toInt() and 0xFF)
        else
            -1
    }

    /**
     * Session is the big-endian 32-bit value in container bytes 8 to 11.
     */
    override val session = with(offset + 6) {
        if (14 < bufferSize)
            ((buffer[this + 2].toInt() and 0xFF) shl 24) or
                ((buffer[this + 3].toInt() and 0xFF) shl 16) or
                ((buffer[this + 4].toInt() and 0xFF) shl 8) or
                (buffer[this + 5].toInt() and 0xFF)
        else
            -1
    }

    /**
     * Payload length comes from container bytes 12 and 13, just before the payload at byte 14.
     */
    override val size = with(offset + 12) {
        if (14 < bufferSize)
            ((buffer[this].toInt() and 0xFF) shl 8) or (buffer[this + 1].toInt() and 0xFF)
        else
            0
    }

    /**
     * Reuses one digest per thread; digest() resets it after each use, so no state carries over
     * between checks.
     */
    private fun digest() = sha256.get() ?: MessageDigest.getInstance("SHA-256").also {
        sha256.set(it)
    }

    /**
     * The payload starting at byte 14 is wrapped as a command, then passed through
     * fixReaderResponse.
     */
    override fun toCommand(): CroneCommand {
        if (size == 0) error("Payload is empty. Always check if container is valid before calling this method")
        return CroneCommand.wrap(buffer, offset + 14, size)
            .fixReaderResponse()
    }

    override fun toString() = "DecryptedResponseContainer(0x${buffer.toHexString(offset, bufferSize)})"
}
