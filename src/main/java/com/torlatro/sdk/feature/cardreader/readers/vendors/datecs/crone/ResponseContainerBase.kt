/*
 * Parses the 6-byte response header shared by plain and encrypted containers: status comes from
 * bytes 2-3 and payload length from bytes 4-5, both big-endian. Frame validity is checked lazily,
 * on first access.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.readers.calculateXorChecksum

internal open class ResponseContainerBase(
    val buffer: ByteArray,
    val offset: Int,
    val bufferSize: Int,
) : ResponseContainer {
    /**
     * Buffers shorter than the header give status -1 and size 0.
     */
    override val status = if (bufferSize >= 6) {
        (((buffer[offset + 2]).toInt() and 0xFF) shl 8) or ((buffer[offset + 3]).toInt() and 0xFF)
    } else {
        -1
    }

    override val size = if (bufferSize >= 6) {
        (((buffer[offset + 4]).toInt() and 0xFF) shl 8) or ((buffer[offset + 5]).toInt() and 0xFF)
    } else {
        0
    }

    override val isValid: Boolean by lazy {
        when {
            bufferSize < 6 || buffer[offset] != 0x11.toByte() -> false
            // The frame needs the header, the payload and a checksum byte, so size 10 requires at
            // least 17 bytes; the checksum covers the 16 bytes before it.
            bufferSize < 7 + size -> false
            else -> {
                val checksum = buffer.calculateXorChecksum(offset, 6 + size)
                checksum == buffer[offset + 6 + size]
            }
        }
    }

    operator fun get(index: Int) = buffer[offset + 6 + index]
}
