/*
 * Reads an unencrypted response: toCommand wraps the payload that follows the 6-byte header, using
 * the header's length, then applies fixReaderResponse.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

internal class PlainResponseContainerImpl(
    buffer: ByteArray,
    offset: Int = 0,
    bufferSize: Int = buffer.size - offset,
) : ResponseContainerBase(buffer, offset, bufferSize), PlainResponseContainer {
    override fun toCommand() = CroneCommand.wrap(buffer, offset + 6, size).fixReaderResponse()
}
