/*
 * Reads one packet from the ACK-filtered stream and keeps it only if its number matches the
 * expected sequence number, then advances the shared number modulo 8. The list and the reference
 * carry this state from one call to the next.
 */
package com.landavik.digitax.core.api.digitax.client.simple

import com.landavik.digitax.core.api.digitax.model.Packet
import com.landavik.digitax.core.misc.log
import java.util.Date
import kotlin.jvm.internal.Ref

private class PacketCollector(
	private val protocol: SimpleProtocol,
	private val transmission: SimpleProtocol.ReadMessageTransmission,
	private val nextPacketNumber: Ref.ObjectRef<Byte?>,
	private val packets: MutableList<Packet>,
) {
	suspend fun collect() {
		val packet = protocol.readPacket(transmission.ackFilteredInputStream)
		// While the reference is still null, the first packet sets the sequence: for example,
		// number 5 is accepted and 6 is expected next.
		val expectedPacketNumber = nextPacketNumber.element ?: packet.packetNumber
		if (expectedPacketNumber == packet.packetNumber) {
			packets.add(packet)
			// Numbers wrap after 7, so accepting packet 7 makes 0 the next expected number.
			nextPacketNumber.element = ((expectedPacketNumber + 1) % 8).toByte()
		} else {
			log.debug(
				"Protocol",
				"Unexpected packetnumber: expected[${nextPacketNumber.element}], actual[${packet.packetNumber}]",
			)
		}
		// The receive time is updated even when the packet was rejected.
		protocol._lastReceivedTransmission = Date().time
	}
}
