/*
 * Reads one byte from the transmission's dataInputStream, not from its ackFilteredInputStream.
 */
package com.landavik.digitax.core.api.digitax.client.simple

private class PacketByteReader(private val transmission: SimpleProtocol.ReadMessageTransmission) {
	suspend fun readByte(): Byte {
		return transmission.dataInputStream.readByte()
	}
}
