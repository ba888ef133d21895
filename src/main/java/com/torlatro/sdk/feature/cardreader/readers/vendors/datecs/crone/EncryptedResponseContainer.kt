/*
 * Adds decryption, which turns this container into a DecryptedResponseContainer using a channel
 * encryption.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption

internal interface EncryptedResponseContainer : ResponseContainer {
    fun decrypt(encryption: ChannelEncryption): DecryptedResponseContainer
}
