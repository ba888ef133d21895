/*
 * Reads one packet from the ACK-filtered stream and appends it to the shared list only if its
 * number is the expected one. A NewPacketReceived state carrying the whole list is sent after
 * every read, even when the packet was dropped.
 */
package com.landavik.digitax.core.api.digitax.client

import com.landavik.digitax.core.api.digitax.model.Packet
import com.landavik.digitax.core.misc.log
import kotlin.jvm.internal.Ref

internal class PacketReceiveAction(
    private val impl: ProtocolImpl,
    private val transmission: ProtocolImpl.ReadMessageTransmission,
    private val nextPacketNumber: Ref.ObjectRef<Byte?>,
    private val packets: MutableList<Packet>
) {
    suspend fun run() {
        val packet = impl.readPacket(transmission.ackFilteredInputStream)
        // When no number is expected yet, the first packet read sets it. After that the number
        // advances modulo 8, so 7 is followed by 0.
        val expectedPacketNumber = nextPacketNumber.element ?: packet.packetNumber
        if (expectedPacketNumber == packet.packetNumber) {
            packets.add(packet)
            // packet numbers wrap around modulo 8
            nextPacketNumber.element = ((expectedPacketNumber + 1) % 8).toByte()
        } else {
            log.debug("Protocol", "Unexpected packetnumber: expected[${nextPacketNumber.element}], actual[${packet.packetNumber}]")
        }
        impl.lastMessageStateChannel.send(Protocol.LastMessageState.NewPacketReceived(packets))
    }
}
