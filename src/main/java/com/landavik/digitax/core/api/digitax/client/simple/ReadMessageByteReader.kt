/*
 * Reads one byte from the transmission's dataInputStream and returns it unchanged.
 */
package com.landavik.digitax.core.api.digitax.client.simple

private class ReadMessageByteReader(private val transmission: SimpleProtocol.ReadMessageTransmission) {
    suspend fun readByte(): Byte {
        return transmission.dataInputStream.readByte()
    }
}
