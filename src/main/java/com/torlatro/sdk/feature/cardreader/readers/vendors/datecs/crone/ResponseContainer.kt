/*
 * The parsed view of a reader response, with a factory that picks the concrete type from the flags
 * byte.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

internal interface ResponseContainer {
    val size: Int
    val status: Int
    val isValid: Boolean

    companion object {
        fun wrap(
            data: ByteArray,
            offset: Int = 0,
            size: Int = data.size - offset,
        ): ResponseContainer = when {
            // The high bit of the second byte marks encryption, and arrays of two bytes or fewer
            // are always treated as plain.
            data.size <= 2 || (data[offset + 1].toInt() and 0x80) != 0x80 -> {
                PlainResponseContainerImpl(data, offset, size)
            }

            else -> {
                EncryptedResponseContainerImpl(data, offset, size)
            }
        }
    }
}
