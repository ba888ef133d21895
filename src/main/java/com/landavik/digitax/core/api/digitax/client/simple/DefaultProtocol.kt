/*
 * Runs a byte-level request and reply protocol over a TaximeterConnection. Outgoing requests
 * become messages framed by SOH and EOT, and each encoded packet is written and then answered by a
 * single ACK or NAK byte. Incoming bytes are read one at a time by ReadMessageTransmission. It
 * collects a packet until ETX, checks STX, length and LRC, parses it into a Packet, answers ACK or
 * NAK, and groups packets into a Message at EOT. The sender never reads the input stream itself:
 * ACK and NAK bytes only reach it through sendResult, which a running reader fills, and readIdle
 * tells it when no incoming message is in progress.
 */
package com.landavik.digitax.core.api.digitax.client.simple

import com.landavik.digitax.core.TaximeterConnection
import com.landavik.digitax.core.api.digitax.client.Encoding
import com.landavik.digitax.core.api.digitax.client.Protocol
import com.landavik.digitax.core.api.digitax.client.ProtocolException
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.client.calculateLRC
import com.landavik.digitax.core.api.digitax.model.DeviceID
import com.landavik.digitax.core.api.digitax.model.Message
import com.landavik.digitax.core.api.digitax.model.Packet
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.util.Retry
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Connection state, connect, disconnect and reconnect are handed straight to conn. Only the
 * framing, acknowledgement and packet numbering are handled here.
 */
internal class DefaultProtocol(
    private val conn: TaximeterConnection,
    private val encoding: Encoding,
    private val messageFactory: MessageFactory,
    private val logProtocol: LogType = LogType.Log
) : Protocol {
    override val connectionState: StateFlow<Boolean> get() = conn.connectionState
    /**
     * Selects where log() writes: None drops text, Print uses stdout, and Log uses the logger,
     * where the warn flag chooses warn or debug.
     */
    enum class LogType { None, Print, Log }
    companion object {
        private const val TAG = "Protocol"
        const val MAX_PACKET_BODY_BYTES = 1006
        const val MAX_PACKET_BODY_CHARS = 540
        private const val MAX_PACKET_BODY_CHARS_FOR_PRINTER = 522
        private const val PACKET_HEADER_BYTES = 18
        private const val MAX_PACKET_NUM = 8
        private const val MAX_PACKET_BYTES = 1024

        const val NEW_MESSAGE_TIMEOUT_MS: Long = 10000
        const val NEW_PACKET_TIMEOUT_MS: Long = 4000
        const val READ_PACKET_TIMEOUT_MS: Long = 4000
        const val ACK_TIMEOUT_MS: Long = 1000
        const val MAX_PACKET_RETRY: Int = 3
        /**
         * ASCII control bytes that frame the stream: SOH opens a message, STX starts a packet, ETX
         * ends a packet, EOT ends a message, and ACK or NAK answers a packet.
         */
        const val SOH: Byte = 0x01
        const val STX: Byte = 0x02
        const val ETX: Byte = 0x03
        const val EOT: Byte = 0x04
        const val ACK: Byte = 0x06
        const val NAK: Byte = 0x15
    }

    /**
     * Holds the last ACK or NAK byte seen by the reader, with 0 meaning none. The reader only sets
     * it, and the sender clears it with getAndSet(0), so each reply is consumed at most once.
     */
    private val sendResult = AtomicInteger(0)
    /**
     * 1 while no incoming message is in progress. readMessage sets it to 0 on SOH and back to 1 on
     * EOT, and sending waits for 1 before writing. readMessages never touches it.
     */
    private val readIdle = AtomicInteger(1)
    private fun setSendResult(result: Byte) = sendResult.set(result.toInt())
    /**
     * Returns false when a reply was still pending that no sender consumed; that reply is dropped
     * here.
     */
    private fun resetSendResult(): Boolean {
        val state = sendResult.getAndSet(0)
        return state == 0
    }
    private fun getSendResult(): Byte = sendResult.getAndSet(0).toByte()
    /**
     * Polls every 1 ms for up to ACK_TIMEOUT_MS. Returns null on timeout, true for ACK and false
     * for NAK. A reply that arrives at 300 ms ends the wait then.
     */
    private suspend fun waitForSendResult() = withTimeoutOrNull(ACK_TIMEOUT_MS) {
        var result = getSendResult()
        while (result == 0.toByte()) {
            delay(1L)
            result = getSendResult()
        }
        result == ACK
    }

    /**
     * Stamped in handleMessage at every ETX, including rejected packets. For example, a stamp of
     * 1000 and a current time of 4500 make lastReceivedTransmission 3500.
     */
    private var _lastReceivedTransmission: Long = System.currentTimeMillis()
    override val lastReceivedTransmission: Long get() = System.currentTimeMillis() - _lastReceivedTransmission

    /**
     * Because the channel is CONFLATED, it keeps only the most recent value that has not been
     * received.
     */
    private val ackChannel = Channel<Boolean>(Channel.CONFLATED)

    private val readMessageMutex = Mutex()
    private val writeMessageMutex = Mutex()

    /**
     * Each call starts a new ReadMessageTransmission, so packet numbering starts over. The loop
     * runs until the coroutine is no longer active and hands every completed message to block.
     */
    suspend fun readMessages(block: (Message) -> Unit) {
        ReadMessageTransmission().readMessages(block)
    }

    /**
     * The finally block restores readIdle even when reading throws partway through a message, for
     * example at end of stream. Otherwise senders would stay stuck in waitForReadMessageIdle.
     */
    override suspend fun readMessage(): Message {
        return try {
            ReadMessageTransmission().readMessage()
        } finally {
            readIdle.set(1)
        }
    }
    /**
     * The reply is a single byte, flushed at once so the peer can continue. These reply writers
     * are called from the reading path.
     */
    private fun sendACK() {
        log("Sending Ack")
        conn.outputStream.write(ACK.toInt())
        conn.outputStream.flush()
    }

    private fun sendNAK() {
        log("Sending Nak")
        conn.outputStream.write(NAK.toInt())
        conn.outputStream.flush()
    }

    private fun sendData(byteArray: ByteArray) {
        conn.outputStream.write(byteArray)
        conn.outputStream.flush()
    }

    private fun sendStartOfTransmission() {
        conn.outputStream.write(SOH.toInt())
        conn.outputStream.flush()
    }

    private fun sendEndOfTransmission() {
        conn.outputStream.write(EOT.toInt())
        conn.outputStream.flush()
    }


    /**
     * The packet is encoded once, and each attempt reuses the same bytes. An ACK ends with
     * success, a NAK asks Retry for another attempt, and a timeout fails the attempt. When Retry
     * reports failure, a ProtocolException is thrown, and send catches it to restart the whole
     * message.
     */
    private suspend fun sendPacket(packet: Packet, sendStartOfTransmission: Boolean) {
        val packetData = packet.encodeToByteArray(encoding)

        Retry.upTo<Unit>(2) {
            waitForReadMessageIdle()
            log("Packet[${packet.fullCommand}][${packet.packetNumber}]: Sending ${it.progress}")
            log("Packet[${packet.fullCommand}][${packet.packetNumber}]: Data ${packetData.joinToString { byte -> "%02X".format(byte) }}")

            // Clearing first keeps an earlier, unconsumed ACK from being taken as the answer to
            // this packet.
            val resetSendResult = resetSendResult()
            if (!resetSendResult) {
                log("Packet[${packet.fullCommand}][${packet.packetNumber}]: Previous send result not handled")
            }
            sendData(packetData)
            val waitForPacketResult = waitForSendResult()
            if (waitForPacketResult == null) {
                log("Packet[${packet.fullCommand}][${packet.packetNumber}]: Timeout waiting for Ack!")
                it.fail()
            } else {
                if (waitForPacketResult) {
                    log("Packet[${packet.fullCommand}][${packet.packetNumber}]: Ack Received!")
                    it.success()
                } else {
                    log("Packet[${packet.fullCommand}][${packet.packetNumber}]: Nak Received!")
                    it.retry()
                }
            }
        }.onFail {
            throw ProtocolException("Failed to send packet: ${packet.fullCommand}, packetNumber: ${packet.packetNumber}")
        }
    }

    class NewMessageStartedException(val packets: List<Packet>) : IllegalArgumentException("New message started while reading packet")

    /**
     * Holds the packet-numbering state for one read call. Both public methods collect bytes
     * between STX and ETX into a 2048-byte buffer and pass it to handleMessage.
     */
    inner class ReadMessageTransmission {
        /**
         * null means the next packet's number is accepted as it is. Every SOH resets it to null.
         */
        private var nextPacketNumber: Byte? = null
        private var prevPacketNumber: Byte? = null

        /**
         * Streaming variant. ACK and NAK bytes are stored for the sender, ETX finishes a packet,
         * SOH delivers any packets already gathered and resets numbering, EOT delivers the
         * message, and all other bytes, STX included, go into the buffer.
         */
        suspend fun readMessages(block: (Message) -> Unit) {
            val messageBuffer = ByteArray(2048)
            var messageBufferOffset = 0
            var packets = mutableListOf<Packet>()
            while (coroutineContext.isActive) {
                val b = readStream()
                when (b) {
                    ACK -> {
                        setSendResult(ACK)
                    }
                    NAK -> {
                        setSendResult(NAK)
                    }
                    ETX -> {
                        val received = handleMessage(messageBuffer, messageBufferOffset)
                        if (received != null) packets.add(received)
                        // Restarting at index 0 puts the next STX where verifyMessageData expects
                        // it.
                        messageBufferOffset = 0
                    }
                    SOH -> {
                        if (messageBufferOffset != 0) {
                            log("Received SOH while receiving packet:\n${messageBuffer.take(messageBufferOffset).joinToString { "%02x".format(it) }}", true)
                            messageBufferOffset = 0
                        }
                        // An SOH arriving while packets are pending, with no EOT before it, still
                        // delivers those packets as their own message.
                        if (packets.isNotEmpty()) {
                            block(Message(packets))
                            packets = mutableListOf()
                        }
                        nextPacketNumber = null

                    }
                    EOT -> {
                        // The message is delivered even when no packet was accepted, so block can
                        // receive a Message with an empty list.
                        block(Message(packets))
                        packets = mutableListOf()
                    }
                    else -> {
                        // After 2048 bytes without an ETX, collection restarts at index 0. The
                        // next byte overwrites index 0, so the packet later fails the STX check.
                        if (messageBufferOffset >= messageBuffer.size) {
                            log("Packet exceeds buffer size of ${messageBuffer.size} bytes, discarding received data", true)
                            messageBufferOffset = 0
                        }
                        messageBuffer[messageBufferOffset] = b
                        messageBufferOffset++
                    }
                }
            }
        }

        /**
         * Blocks on the stream until a message with at least one accepted packet ends with EOT.
         * Unlike readMessages, an SOH here discards the packets gathered so far instead of
         * delivering them, and it marks readIdle busy.
         */
        fun readMessage(): Message {
            val messageBuffer = ByteArray(2048)
            var packets = mutableListOf<Packet>()
            while (true) {
                // The offset is reset for every packet, because ETX breaks out of the inner loop
                // back to this point.
                var messageBufferOffset = 0
                while (true) {
                    val b = readStream()
                    when (b) {
                        ACK -> {
                            setSendResult(ACK)
                        }
                        NAK -> {
                            setSendResult(NAK)
                        }
                        ETX -> {
                            val received = handleMessage(messageBuffer, messageBufferOffset)
                            if (received != null) {
                                val receivedCommand = received.fullCommand
                                val currentCommand = packets.firstOrNull()?.fullCommand
                                if (receivedCommand != currentCommand) {
                                    // a packet of another command is still added to the current message
                                }
                                packets.add(received)
                            }
                            break
                        }
                        SOH -> {
                            if (messageBufferOffset != 0) {
                                log("Received SOH while receiving packet:\n${messageBuffer.take(messageBufferOffset).joinToString { "%02x".format(it) }}", true)
                                messageBufferOffset = 0
                            }
                            if (packets.isNotEmpty()) {
                                packets = mutableListOf()
                            }
                            nextPacketNumber = null
                            readIdle.set(0)
                        }
                        EOT -> {
                            readIdle.set(1)
                            // An EOT with no accepted packets has already marked the reader idle
                            // and keeps reading, so an empty Message is never returned.
                            if(packets.isEmpty()) continue
                            return Message(packets)
                        }
                        else -> {
                            if (messageBufferOffset >= messageBuffer.size) {
                                log("Packet exceeds buffer size of ${messageBuffer.size} bytes, discarding received data", true)
                                messageBufferOffset = 0
                            }
                            messageBuffer[messageBufferOffset] = b
                            messageBufferOffset++
                        }
                    }
                }
            }
        }

        /**
         * Data that fails verification gets a NAK and returns null, so the peer can resend.
         * Verified packets get an ACK even when their number is rejected, but then null is
         * returned, so a duplicate is not added twice. parsePacket can throw ProtocolException for
         * a bad device id, which leaves the read loop without any reply.
         */
        private fun handleMessage(messageBuffer: ByteArray, messageBufferOffset: Int): Packet? {
            _lastReceivedTransmission = System.currentTimeMillis()
            if (!verifyMessageData(messageBuffer, messageBufferOffset)) {
                sendNAK()
                log("Sent Nak on Message: [${messageBuffer.joinToString { "%02x".format(it) }}]")
                return null
            }
            val packet = parsePacket(messageBuffer, messageBufferOffset)
            log("Received Package: ${packet.fullCommand}[${packet.packetNumber}]")

            if (!verifyPacketNumber(packet.packetNumber)) {
                sendACK()
                return null
            }
            sendACK()
            return packet
        }

        /**
         * Index 0 holds STX, so decoding starts at index 1. Fields are read in order: source,
         * destination, wsID, packetNumber, command, then the body, with the trailing byte as the
         * LRC.
         */
        private fun parsePacket(messageBuffer: ByteArray, size: Int): Packet {
            val data = NibbleDecoder.decode(messageBuffer, 1, size - 1)
            val reader = BinaryReader(data)
            val source = try {
                DeviceID.from(reader.readInt16().toShort())
            } catch (e: IllegalArgumentException) {
                throw ProtocolException("Failed to parse source id. Msg: ${e.message}")
            }
            val destination = try {
                DeviceID.from(reader.readInt16().toShort())
            } catch (e: IllegalArgumentException) {
                throw ProtocolException("Failed to parse destination id. Msg: ${e.message}")
            }
            val wsID = reader.readInt8().toByte()
            val packetNumber = reader.readInt8().toByte()
            val command = reader.readInt8().toByte()

            val packetBody = reader.read(reader.available() - 1) // Don't include LRC
            val lrc = reader.readInt8().toByte()

            val packet = Packet(
                source,
                destination,
                wsID,
                packetNumber,
                command,
                packetBody.toList(),
                lrc,
            )
            return packet
        }

        /**
         * The first packet after a reset accepts any number. After that the expected number wraps
         * modulo 8, so 7 is followed by 0. A repeat of the previous number is acknowledged but not added again.
         */
        private fun verifyPacketNumber(packetNumber: Byte): Boolean {
            // Example: with nextPacketNumber null, packet 5 is accepted, and next becomes 6 and
            // previous 5. A repeated 5 is refused as a duplicate. A 3 is refused and logged, and
            // next stays 6, so a later 6 is still accepted.
            val expectedPacketNumber = nextPacketNumber ?: packetNumber
            return if (expectedPacketNumber == packetNumber) {
                prevPacketNumber = expectedPacketNumber
                nextPacketNumber = ((expectedPacketNumber+1) % 8).toByte()
                true
            } else if (prevPacketNumber != null && prevPacketNumber == packetNumber) {
                log("Already received packet: Sending Ack")
                false
            } else {
                log("Unexpected packet number: expected[$nextPacketNumber], actual[$packetNumber], previous[$prevPacketNumber]]")

                false
            }
        }

        /**
         * A blocking single-byte read. End of stream (-1) and a TimeoutCancellationException both
         * become ProtocolException, which ends whichever read loop is running.
         */
        private fun readStream(): Byte {
            return try {
                val result = conn.inputStream.read()
                if (result == -1) throw ProtocolException("Byte read is -1")
                result.toByte()
            } catch (e: TimeoutCancellationException) {
                throw ProtocolException("Timeout waiting for data")
            }
        }

        /**
         * The buffer must start with STX and hold at least PACKET_HEADER_BYTES - 1, that is 17,
         * bytes. Then the two trailing chars are decoded as the sent LRC. For example, with offset
         * 40 calculateLRC is given index 38, and chars 38 and 39 hold the sent value.
         */
        private fun verifyMessageData(messageBuffer: ByteArray, messageBufferOffset: Int): Boolean {
            // Verify start of text
            if (messageBuffer[0] != STX) {
                log("Packet didn't start with STX: ${messageBuffer.take(messageBufferOffset).joinToString { "%02x".format(it) }}", true)
                return false
            }

            if (messageBufferOffset < PACKET_HEADER_BYTES - 1) {
                log("Packet size too small: ${messageBuffer.take(messageBufferOffset).joinToString { "%02x".format(it) }}", true)
                return false
            }

            val lrcIndex = messageBufferOffset - 2 // last two chars are the LRC
            val packetLrc = calculateLRC(messageBuffer, lrcIndex)
            val sendLrc = NibbleDecoder.decode(messageBuffer, lrcIndex, 2).first()

            if (sendLrc != packetLrc) {
                log("Packet LRC check failed. Packet LRC: ${"%02x".format(sendLrc)}, calculated LRC: ${"%02x".format(packetLrc)}", true)
                return false
            }
            return true
        }
    }

    /**
     * The message is built once and sent as SOH, each packet, then EOT. A ProtocolException from
     * any packet restarts the whole message from SOH. Attempts 1 and 2 are retried and the failure
     * on attempt 3 is rethrown. Other exception types pass through at once.
     */
    override suspend fun send(request: Request) {
        val message = messageFactory.createMessage(request)
        var tries = 1
        while (tries < 4) {
            try {
                log("Message[${request::class.simpleName}(${request.command})]: Sending $tries/3")
                // SOH goes out after waiting for the reader to become idle.
                waitForReadMessageIdle()
                sendStartOfTransmission()
                message.packets.forEachIndexed { index, packet ->
                    sendPacket(packet, index == 0)
                }
                // EOT goes out only after every packet has been acknowledged.
                sendEndOfTransmission()
                break
            } catch (e: ProtocolException) {
                if (tries == 3) {
                    throw e
                }
                tries++
            }
        }
        log("    Message[${request::class.simpleName}(${request.command})]: Sent")

    }

    /**
     * Polls every 1 ms and returns once readIdle is 1, or when the coroutine is no longer active.
     */
    private suspend fun waitForReadMessageIdle() {
        while (currentCoroutineContext().isActive) {
            if (readIdle.get() != 1) {
                delay(1L)
            } else {
                return
            }
        }
    }

    override suspend fun connect() = conn.connect()

    override suspend fun disconnect() = conn.disconnect()

    override suspend fun reconnect() = conn.reconnect()


    /**
     * Both the logProtocol setting and the warn flag decide the output, as described for LogType.
     */
    fun log(text: String, warn: Boolean = false) {
        when (logProtocol) {
            LogType.Print -> println(text)
            LogType.Log -> if (warn) log.warn(TAG, text) else log.debug(TAG, text)
            else -> {}
        }
    }

    /**
     * On a CONFLATED channel, send does not suspend: it replaces any value that has not yet been
     * received.
     */
    internal suspend fun sendPacketACK(ack: Boolean) {
        ackChannel.send(ack)
    }
}
