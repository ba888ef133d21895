/*
 * Groups packets into one logical message, taking routing and command codes from the first packet
 * and joining all bodies in list order. The secondary constructor splits raw data into packets
 * sent from MDT to Taximeter.
 */
package com.landavik.digitax.core.api.digitax.model

import kotlin.math.ceil
import kotlin.math.max

data class Message(val packets: List<Packet>) {
    val sourceDevice = packets[0].sourceDevice

    val destinationDevice = packets[0].destinationDevice

    val commandCode = packets[0].commandCode

    val subCommandCode = packets[0].subCommandCode

    val command = "${commandCode.toInt().toChar()}${subCommandCode.toInt().toChar()}"

    val body = packets.flatMap(Packet::body).toByteArray()

    constructor(command: String, data: ByteArray) : this(create(command, data))

    companion object {
        private fun create(command: String, data: ByteArray): List<Packet> {
            if (command == "SD") {
                // "SD" gets no special handling
            }
            // There is always at least one packet, so empty data still yields one empty packet;
            // 600 bytes give 3 packets of 261, 261 and 78 bytes.
            val packetCount = max(1, ceil(data.size.toDouble() / Packet.MAX_PACKET_BODY_SIZE).toInt())
            return (0 until packetCount).map {
                val size = if (it == packetCount - 1) data.size - (packetCount - 1) * Packet.MAX_PACKET_BODY_SIZE else Packet.MAX_PACKET_BODY_SIZE

                // Packet numbers wrap modulo MAX_PACKET_NUM, so the ninth packet is numbered 0
                // again.
                Packet(
                    DeviceID.MDT,
                    DeviceID.Taximeter,
                    command[0].code.toByte(),
                    command[1].code.toByte(),
                    (it % Packet.MAX_PACKET_NUM).toByte(),
                    data.sliceArray(it * Packet.MAX_PACKET_BODY_SIZE until it * Packet.MAX_PACKET_BODY_SIZE + size).toList()
                )
            }
        }
    }
}
