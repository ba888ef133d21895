/*
 * Holds an encrypted reader response and decrypts it, leaving the 6-byte header as is and
 * decrypting the payload after it into a new decrypted container.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption

internal class EncryptedResponseContainerImpl(
    buffer: ByteArray,
    offset: Int = 0,
    bufferSize: Int = buffer.size - offset,
) : ResponseContainerBase(buffer, offset, bufferSize), EncryptedResponseContainer {
    override fun decrypt(encryption: ChannelEncryption): DecryptedResponseContainer {
        check(bufferSize >= 6) { "Buffer is smaller than container header size" }
        // The copy leaves the original ciphertext untouched, so this container stays usable after
        // decrypting.
        val newBuffer = buffer.copyOf()
        encryption.decrypt(newBuffer, offset + 6, size, newBuffer, offset + 6)
        return DecryptedResponseContainerImpl(newBuffer, offset, bufferSize)
    }
}
