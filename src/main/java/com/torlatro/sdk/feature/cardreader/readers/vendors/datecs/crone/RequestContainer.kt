/*
 * Builds request frames for the reader that can be written to a Bluetooth characteristic or read
 * back as raw bytes. Each frame starts with 0x11, a flags byte, two more bytes and a big-endian
 * payload length, and ends with an XOR checksum byte over everything before it. The plain wrap
 * copies the payload straight in. The encrypted wrap also adds sequence, session, length, random
 * padding and a SHA-256 digest, and encrypts all of this before the checksum is taken.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.readers.calculateXorChecksum
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption

import java.security.MessageDigest

internal interface RequestContainer {
    fun write(writer: CharacteristicValueWriter)
    fun rawData(): ByteArray

    companion object {
        /**
         * Reuses the digest held in sha256, creating and storing a SHA-256 instance on first use.
         */
        private fun digest(): MessageDigest {
            var d = sha256.get()
            if (d == null) {
                d = MessageDigest.getInstance("SHA-256")
                sha256.set(d)
            }

            return d!!
        }

        fun wrap(
            data: ByteArray,
            offset: Int = 0,
            size: Int = data.size,
        ): RequestContainer {
            // The frame is 6 header bytes, the payload and one checksum byte, and bytes 2 and 3
            // stay zero; for example, size 10 gives 17 bytes with length bytes 0x00 0x0A.
            val newBuffer = ByteArray(size + 7)
            with(newBuffer) {
                set(0, 0x11)
                set(1, 0x00)
                set(4, (size shr 8 and 0xFF).toByte())
                set(5, (size shr 0 and 0xFF).toByte())
            }

            data.copyInto(newBuffer, 6, offset, offset + size)
            with(newBuffer) {
                set(lastIndex, calculateXorChecksum(0, lastIndex))
            }

            return RequestContainerImpl(newBuffer)
        }

        fun wrap(
            encryption: ChannelEncryption,
            session: Int,
            sequence: Int,
            data: ByteArray,
            offset: Int = 0,
            size: Int = data.size,
        ): RequestContainer {
            val paddingCount = size + 40
            // Rounds size+40 (8 inner header bytes, the payload and 32 digest bytes) up to a
            // multiple of keySize, adding a full block when it is already aligned; for example,
            // size 10 with keySize 16 gives 50, then 64.
            val encryptedSize = paddingCount + (encryption.keySize - paddingCount % encryption.keySize)
            // The random fill becomes the padding between the payload and the digest.
            val newBuffer = ByteArray(encryptedSize + 7).also<ByteArray> { buffer ->
                for (i in buffer.indices)
                    buffer[i] = random.nextInt().toByte()
            }

            with(newBuffer) {
                set(0, 0x11)
                set(1, 0x80.toByte())
                set(2, 0x00)
                set(3, 0x00)
                set(4, (encryptedSize shr 8 and 0xFF).toByte())
                set(5, (encryptedSize shr 0 and 0xFF).toByte())
                set(6, (sequence shr 8 and 0xFF).toByte())
                set(7, (sequence shr 0 and 0xFF).toByte())
                set(8, (session shr 24 and 0xFF).toByte())
                set(9, (session shr 16 and 0xFF).toByte())
                set(10, (session shr 8 and 0xFF).toByte())
                set(11, (session shr 0 and 0xFF).toByte())
                set(12, (size shr 8 and 0xFF).toByte())
                set(13, (size shr 0 and 0xFF).toByte())
            }

            data.copyInto(newBuffer, 14, offset, offset + size)
            // SHA-256 of the preceding bytes is stored in the last 32 bytes of the encrypted block
            with(newBuffer) {
                val digest = digest()
                // The hashed range includes the unencrypted 6-byte header and the padding, and the
                // digest ends at index encryptedSize+5, the last encrypted byte.
                digest.update(newBuffer, 0, encryptedSize - 26)
                digest.digest(newBuffer, encryptedSize - 26, 32)
            }

            // Encryption runs after the digest is written, so the checksum below covers the
            // ciphertext.
            encryption.encrypt(newBuffer, 6, encryptedSize, newBuffer, 6)

            with(newBuffer) {
                set(lastIndex, calculateXorChecksum(0, lastIndex))
            }

            return RequestContainerImpl(newBuffer)
        }
    }
}
