/*
 * Holds one protocol packet and serializes it to a frame: 0x02, then the encoded source,
 * destination, command, subcommand, packet number and body bytes, then an encoded LRC, then 0x03.
 */
package com.landavik.digitax.core.api.digitax.model

import com.landavik.digitax.core.api.digitax.client.Encoding
import com.landavik.digitax.core.api.digitax.client.calculateLRC
import java.io.ByteArrayOutputStream
import java.io.IOException

data class Packet(
    val sourceDevice: DeviceID,
    val destinationDevice: DeviceID,
    val commandCode: Byte,
    val subCommandCode: Byte,
    val packetNumber: Byte,
    val body: List<Byte> = emptyList(),
    val lrc: Byte = 0x00
) {
    val fullCommand = "${commandCode.toInt().toChar()}${subCommandCode.toInt().toChar()}"

    internal fun encodeToByteArray(encoding: Encoding) = encode(this, encoding)

    companion object {
        // Message splits raw data into bodies of at most this many bytes and numbers the packets
        // modulo MAX_PACKET_NUM.
        const val MAX_PACKET_BODY_SIZE = 261
        const val MAX_PACKET_BODY_CHARS_FOR_PRINTER = MAX_PACKET_BODY_SIZE
        const val MAX_PACKET_NUM = 8

        @Throws(IOException::class)
        fun encode(packet: Packet, encoding: Encoding): ByteArray {
            val out = ByteArrayOutputStream(1024)

            out.write(0x02)

            out.write(encoding.encode(packet.sourceDevice.value))

            out.write(encoding.encode(packet.destinationDevice.value))

            out.write(encoding.encode(packet.commandCode))

            out.write(encoding.encode(packet.subCommandCode))

            out.write(encoding.encode(packet.packetNumber))

            out.write(packet.body.flatMap { encoding.encode(it).toList() }.toByteArray())

            // The LRC is computed over every byte written so far, including the 0x02 start byte
            // and the encoded fields, so it must come after the body and before 0x03.
            out.write(encoding.encode(calculateLRC(out.toByteArray())))

            out.write(0x03)

            return out.toByteArray()
        }
    }
}
