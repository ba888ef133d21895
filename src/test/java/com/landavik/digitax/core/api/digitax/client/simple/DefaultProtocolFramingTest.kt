package com.landavik.digitax.core.api.digitax.client.simple

import com.landavik.digitax.core.TaximeterConnection
import com.landavik.digitax.core.api.digitax.client.DigitaxEncoding
import com.landavik.digitax.core.api.digitax.client.ProtocolException
import com.landavik.digitax.core.api.digitax.messages.TaximeterChecksums
import com.landavik.digitax.core.api.digitax.model.Message
import com.landavik.digitax.core.api.digitax.model.Packet
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DefaultProtocolFramingTest {

    private class BytesConnection(input: ByteArray) : TaximeterConnection() {
        val written = ByteArrayOutputStream()
        override val inputStream = ByteArrayInputStream(input)
        override val outputStream = written
        override val isConnected = true
        override val connectionState = MutableStateFlow(true)
        override fun connectInternal() {}
        override fun disconnectInternal() {}
    }

    private val factory = MessageFactory()

    // A print request of 600 bytes is split into three packets (numbers 0, 1, 2).
    private val sent: Message = factory.createMessage(
        TaximeterRequests.PrinterPrepare(data = ByteArray(600) { (it % 200).toByte() })
    )

    private fun transmission(message: Message): ByteArray =
        byteArrayOf(DefaultProtocol.SOH) +
            message.packets.flatMap { Packet.encode(it, DigitaxEncoding()).toList() } +
            byteArrayOf(DefaultProtocol.EOT)

    private fun frame(message: Message, index: Int): ByteArray = Packet.encode(message.packets[index], DigitaxEncoding())

    @Test
    fun packetsBuiltByTheCodeAreReadBackAndAcked() = runBlocking {
        val conn = BytesConnection(transmission(sent))
        val received = DefaultProtocol(conn, DigitaxEncoding(), factory).readMessage()

        assertEquals(3, sent.packets.size)
        assertEquals(sent.command, received.command)
        assertEquals(sent.packets.map { it.packetNumber }, received.packets.map { it.packetNumber })
        assertArrayEquals(sent.body, received.body)
        assertArrayEquals(ByteArray(3) { DefaultProtocol.ACK }, conn.written.toByteArray())
    }

    @Test
    fun corruptedPacketIsRefusedWithNak() {
        val bytes = transmission(Message("RG", byteArrayOf()))
        // One hex digit of the command changes; the LRC no longer matches.
        val i = 10
        bytes[i] = if (bytes[i] == '0'.code.toByte()) '1'.code.toByte() else '0'.code.toByte()
        val conn = BytesConnection(bytes)

        // No message is delivered: the reader NAKs the frame and runs into the end of the input.
        assertThrows(ProtocolException::class.java) {
            runBlocking { DefaultProtocol(conn, DigitaxEncoding(), factory).readMessage() }
        }
        assertArrayEquals(byteArrayOf(DefaultProtocol.NAK), conn.written.toByteArray())
    }

    @Test
    fun repeatedPacketIsAckedButReadOnce() = runBlocking {
        // The sender repeats packet 1, as it does when our ACK did not reach it.
        val bytes = byteArrayOf(DefaultProtocol.SOH) + frame(sent, 0) + frame(sent, 1) + frame(sent, 1) +
            frame(sent, 2) + byteArrayOf(DefaultProtocol.EOT)
        val conn = BytesConnection(bytes)
        val received = DefaultProtocol(conn, DigitaxEncoding(), factory).readMessage()

        assertArrayEquals(sent.body, received.body)
        assertArrayEquals(ByteArray(4) { DefaultProtocol.ACK }, conn.written.toByteArray())
    }

    @Test
    fun transmissionStartedAgainMidPacketIsReadWhole() = runBlocking {
        // The sender breaks off inside packet 1 and starts the whole message again with SOH.
        val first = frame(sent, 1)
        val bytes = byteArrayOf(DefaultProtocol.SOH) + frame(sent, 0) + first.copyOf(first.size / 2) + transmission(sent)
        val conn = BytesConnection(bytes)
        val received = DefaultProtocol(conn, DigitaxEncoding(), factory).readMessage()

        assertEquals(sent.packets.map { it.packetNumber }, received.packets.map { it.packetNumber })
        assertArrayEquals(sent.body, received.body)
    }

    @OptIn(ExperimentalStdlibApi::class)
    @Test
    fun checksumsReportExtendedSetupCoherenceByItsOwnFlag() = runBlocking {
        // Flags 0x0F: tariffs, mes1, mes2 and roof coherent, extended setup not; then 0x10, the reverse.
        val read = listOf(0x0F, 0x10).map { flags ->
            val conn = BytesConnection(transmission(Message("TC", byteArrayOf(flags.toByte()) + ByteArray(16))))
            factory.parseMessage(DefaultProtocol(conn, DigitaxEncoding(), factory).readMessage()) as TaximeterChecksums
        }
        with(read[0]) { assertTrue(crcCoherenceFlags.roof); assertFalse(crcCoherenceFlags.extendedSetup) }
        with(read[1]) { assertFalse(crcCoherenceFlags.tariffs); assertTrue(crcCoherenceFlags.extendedSetup) }
    }

    @Test
    fun sendingGoesOnAfterATransmissionBrokeOff() {
        // The link ends after SOH and one packet: the read fails.
        val conn = BytesConnection(byteArrayOf(DefaultProtocol.SOH) + frame(sent, 0))
        val protocol = DefaultProtocol(conn, DigitaxEncoding(), factory)
        assertThrows(ProtocolException::class.java) { runBlocking { protocol.readMessage() } }
        conn.written.reset()

        // No ACK comes, so the send gives up after its retries; it must not wait for the reader for good.
        val gaveUp = runBlocking {
            withTimeoutOrNull(20_000) {
                try { protocol.send(TaximeterRequests.GeneralInfo()); false } catch (e: ProtocolException) { true }
            }
        }
        assertNotNull(gaveUp)
        assertEquals(DefaultProtocol.SOH, conn.written.toByteArray().first())
    }
}
