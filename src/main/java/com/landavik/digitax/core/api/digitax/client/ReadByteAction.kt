/*
 * Reads a single byte from the transmission's raw data stream.
 */
package com.landavik.digitax.core.api.digitax.client

internal class ReadByteAction(private val transmission: ProtocolImpl.ReadMessageTransmission) {
    suspend fun run(): Byte {
        return transmission.dataInputStream.readByte()
    }
}
