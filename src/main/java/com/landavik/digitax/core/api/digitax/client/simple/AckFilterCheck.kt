/*
 * Filters protocol control bytes out of the byte stream: byte 6 (ACK) and 21 (NAK) are reported to
 * the protocol, and any other byte passes through as data.
 */
package com.landavik.digitax.core.api.digitax.client.simple

internal class AckFilterCheck(private val protocol: SimpleProtocol) {
    suspend fun check(byte: Byte): Boolean {
        return when (byte) {
            6.toByte() -> {    // ACK
                protocol.ackReceived()
                // Returning false drops the control byte, so readers never see it as data.
                false
            }
            21.toByte() -> {    // NAK
                protocol.nakReceived()
                false
            }
            else -> true    // otherwise OK - represent the byte read
        }
    }
}
