/*
 * Runs a framed exchange with a taximeter over a TaximeterConnection. Incoming bytes pass through
 * a filter that removes ACK/NAK and forwards them to a conflated channel, while the remaining
 * bytes feed message and packet parsing. Reading waits for SOH, then collects STX…ETX packets,
 * checks each LRC, answers ACK or NAK, and stops at EOT, all while holding readMessageMutex.
 * Sending writes SOH, sends each packet and waits on the channel for its ACK with resends, then
 * writes EOT. Before writing, the send path waits for the read mutex to be free.
 */
package com.landavik.digitax.core.api.digitax.client.simple

import com.landavik.digitax.core.TaximeterConnection
import com.landavik.digitax.core.api.digitax.client.EncodedReaderWrapper
import com.landavik.digitax.core.api.digitax.client.Encoding
import com.landavik.digitax.core.api.digitax.client.Protocol
import com.landavik.digitax.core.api.digitax.client.ProtocolException
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.client.calculateLRC
import com.landavik.digitax.core.api.digitax.model.DeviceID
import com.landavik.digitax.core.api.digitax.model.Message
import com.landavik.digitax.core.api.digitax.model.MessageData
import com.landavik.digitax.core.api.digitax.model.Packet
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.util.AsyncDataInputStream
import com.landavik.digitax.core.util.FilterInputStream
import com.landavik.digitax.core.util.InputStreamRecorder
import com.landavik.digitax.core.util.debugPrintObject
import java.io.DataOutputStream
import java.io.InputStream
import java.util.Date
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Simple framed protocol: a message starts with SOH, carries packets (STX ... ETX)
 * that are acknowledged with ACK/NAK, and ends with EOT.
 */
internal class SimpleProtocol(
    private val conn: TaximeterConnection,
    private val encoding: Encoding,
    private val messageFactory: MessageFactory,
) : Protocol {

    override val connectionState: StateFlow<Boolean>
        get() = conn.connectionState

    /**
     * Milliseconds since the last recorded transmission event; e.g. if _lastReceivedTransmission
     * was set 1500 ms ago this returns 1500.
     */
    override val lastReceivedTransmission: Long
        get() = Date().time - _lastReceivedTransmission

    override suspend fun readMessage() = ReadMessageTransmission().readMessage()

    /**
     * Called right after STX has been consumed: reads the decoded header, then raw bytes up to
     * ETX. The recorder keeps every raw byte read here, so the LRC is computed over the bytes as
     * they arrived rather than over decoded values.
     */
    private suspend fun readPacket(connInputStream: InputStream): Packet {
        val recorder = InputStreamRecorder(connInputStream)
        val r = EncodedReaderWrapper(recorder, encoding)

        // An id that DeviceID.from rejects becomes a ProtocolException, which readPackets answers
        // with NAK.
        val sourceId = try {
            DeviceID.from(r.readShort())
        } catch (e: IllegalArgumentException) {
            throw ProtocolException("Failed to parse source id. Msg: ${e.message}")
        }
        val destinationId = try {
            DeviceID.from(r.readShort())
        } catch (e: IllegalArgumentException) {
            throw ProtocolException("Failed to parse destination id. Msg: ${e.message}")
        }
        val packetNum = r.readByte()
        val packetMax = r.readByte()
        val bodySize = r.readByte()

        val body = mutableListOf<Byte>()

        while (true) {
            // Read undecoded so the ETX control byte is seen before any decoding; body therefore
            // holds encoded characters, with the LRC as its last two.
            val b = r.readRawByte()

            if (b == ETX) {
                if (body.size < 2) {
                    throw ProtocolException("Packet body too short to contain LRC")
                }
                val lastEncodedChars = body.subList(body.size - 2, body.size).toByteArray()

                //remove last bytes from body
                body.removeAt(body.size - 1)
                body.removeAt(body.size - 1)

                val packetLRC = encoding.decodeByte(lastEncodedChars)
                // The record holds header, body, the two LRC characters and ETX, so dropping the
                // last 3 leaves header and body. STX is prepended because it was read before the
                // recorder existed. Example: a 30-byte record gives STX plus its first 27 bytes.
                val bytesForLRC = listOf(STX.toInt()) + recorder.getRecord().subList(0, recorder.getRecord().size - 3)
                val lrc = calculateLRC(bytesForLRC)

                if (packetLRC == lrc) {
                    return Packet(
                        sourceId,
                        destinationId,
                        packetNum,
                        packetMax,
                        bodySize,
                        encoding.decodeAll(body).toList(),
                        lrc,
                    )
                } else {
                    // Hex strings are only for the error text; the thrown ProtocolException makes
                    // the caller send NAK.
                    val receivedLrcStr = "%02x".format(packetLRC)
                    val calculatedLrcStr = "%02x".format(lrc)

                    throw ProtocolException("Packet LRC check failed. Packet LRC: $receivedLrcStr, calculated LRC: $calculatedLrcStr weird=${r.getDebugBuffer()}")
                }
            }
            body += b

            // Checked after appending, so a body is rejected once it reaches 1007 encoded
            // characters, LRC pair included.
            if (body.size > MAX_PACKET_BODY_BYTES) {
                throw ProtocolException("Packet body too long (max $MAX_PACKET_BODY_BYTES allowed)")
            }
        }
    }

    /**
     * Epoch-millisecond timestamp set when a message starts, ends or fails; it starts at
     * construction time.
     */
    private var _lastReceivedTransmission = Date().time

    /**
     * Signals an SOH inside a message; readMessage catches it and restarts packet reading for the
     * new message.
     */
    class NewMessageStartedException : IllegalArgumentException("New message started while reading packet")

    /**
     * Per-call reader state: each readMessage call builds a new filter and buffered stream over
     * conn.inputStream.
     */
    inner class ReadMessageTransmission {
        // ACK/NAK bytes are taken out of the stream and reported to the packet sender
        val ackFilteredInputStream = FilterInputStream(conn.inputStream) { byte ->
            when (byte.toByte()) {
                // Returning false drops the byte from the stream. runBlocking bridges the
                // non-suspending filter callback to the suspending handler, which only does a
                // non-blocking trySend.
                ACK -> {
                    runBlocking { ackReceived() }
                    false
                }
                NAK -> {
                    runBlocking { nakReceived() }
                    false
                }
                else -> true
            }
        }
        val dataInputStream = AsyncDataInputStream(ackFilteredInputStream)

        /**
         * Discards bytes until SOH, keeping up to the first 2048 of them for a log line. Each byte
         * has its own 10 s timeout, so the wait only fails when the line stays silent that long.
         */
        suspend fun readMessage(): Message {
            var itr = 0
            val start = ByteArray(2048)

            while (true) {
                val b = try {
                    withTimeout(NEW_MESSAGE_TIMEOUT_MS) {
                        dataInputStream.readMessageByte()
                    }
                } catch (e: TimeoutCancellationException) {
                    throw ProtocolException("Timeout waiting for new packet (SOH)")
                }

                if (b == SOH) {
                    break
                } else if (itr < start.size) {
                    start[itr] = b
                    itr++
                }
            }

            if (itr != 0) {
                log.info(
                    TAG,
                    "Unknown characters while waiting for start of message: ${start.asSequence().take(itr)
                        .joinToString(", ") { "%02x".format(it) }}",
                )
            }
            _lastReceivedTransmission = Date().time
            var packets = emptyList<Packet>()
            try {
                log.debug(TAG, "Start of message")
                packets = readPackets()
            } catch (e: NewMessageStartedException) {
                // Loops until a message is read without a further SOH; each new SOH drops the
                // packets collected so far.
                do {
                    try {
                        log.warn(TAG, "Got SOH while reading packet. Old message discarded.")
                        _lastReceivedTransmission = Date().time
                        log.debug(TAG, "Start of message")
                        packets = readPackets()
                        break
                    } catch (e: NewMessageStartedException) {
                        continue
                    }
                } while (true)
            }

            log.debug(TAG, "Message received. CMD: ${packets.firstOrNull()?.fullCommand}")

            // An EOT straight after SOH yields an empty list, which is reported as a protocol
            // error after the timestamp is updated.
            if (packets.isNotEmpty()) {
                return Message(packets).also { _lastReceivedTransmission = Date().time }
            } else {
                return ProtocolException("Message without any packets").also {
                    _lastReceivedTransmission = Date().time
                }.let { throw it }
            }
        }

        /**
         * Holds readMessageMutex for the whole message, so send paths calling
         * waitForReadMessageIdle wait until it ends. Returns only on EOT. Timeouts and new-message
         * signals propagate after the time is stamped.
         */
        private suspend fun readPackets(): List<Packet> =
            readMessageMutex.withLock {
                try {
                    val packets = mutableListOf<Packet>()

                    var packet: Packet? = null
                    do {
                        val s = System.currentTimeMillis()
                        val b = try {
                            // Waits up to 4 s for each framing byte between packets.
                            withTimeout(READ_PACKET_TIMEOUT_MS) {
                                dataInputStream.readPacketByte()
                            }
                        } catch (e: TimeoutCancellationException) {
                            log.error(
                                TAG,
                                "!!!!GOT NEW_PACKET_TIMEOUT_MS!!!! Should we increase it?",
                            )
                            throw ProtocolException("Timeout waiting for new packet (STX) or end of message (EOT)")
                        }

                        when (b) {
                            STX -> {
                                try {
                                    // The same 4 s limit covers reading the whole packet. The
                                    // packet is kept and ACKed only if it parsed and passed the
                                    // LRC check within that limit.
                                    withTimeout(READ_PACKET_TIMEOUT_MS) {
                                        packet = this@SimpleProtocol.readPacket(ackFilteredInputStream)

                                        packets += packet!!
                                    }
                                    this@SimpleProtocol.sendACK()
                                } catch (e: ProtocolException) {
                                    log.warn(TAG, "Error reading packet(${packets.size + 1}): $e")
                                    this@SimpleProtocol.sendNAK()
                                } catch (e: TimeoutCancellationException) {
                                    log.warn(TAG, "Timeout reading packet data... Packet NAK sent.")
                                    this@SimpleProtocol.sendNAK()
                                }
                            }
                            SOH -> throw NewMessageStartedException()
                            EOT -> {
                                return packets
                            }
                            else -> {
                                log.warn(
                                    TAG,
                                    "Unknown character while waiting for start of packet or end of message ${"%02x".format(b)}",
                                )
                            }
                        }

                        // Logs the elapsed time for this loop pass, measured from before the
                        // framing byte was awaited.
                        if (packets.isNotEmpty()) {
                            log.debug(
                                TAG,
                                "ReadPackage[${packets.last().fullCommand}] Part[${packets.last().body.size}]: ${System.currentTimeMillis() - s} ms",
                            )
                        }
                    } while (true)
                } catch (e: Exception) {
                    _lastReceivedTransmission = Date().time
                    throw e
                }
            }
    }

    /**
     * Conflated, so only the latest ACK (true) or NAK (false) is kept. sendPacket drains it before
     * each write so a stale answer is not taken for the new packet.
     */
    private val ackChannel = Channel<Boolean>(Channel.CONFLATED)

    private fun sendACK() {
        conn.outputStream.write(ACK.toInt())
        conn.outputStream.flush()
    }

    private suspend fun ackReceived() {
        log.debug(TAG, "ACK received t=${Thread.currentThread().id}, ${Thread.currentThread().name}")
        ackChannel.trySend(true) //Should returns immediately on CONFLATE channel
        log.debug(TAG, "Ack after send")
    }

    private fun sendNAK() {
        conn.outputStream.write(NAK.toInt())
        conn.outputStream.flush()
    }

    private suspend fun nakReceived() {
        log.debug(TAG, "NAK received t=${Thread.currentThread().id}, ${Thread.currentThread().name}")
        ackChannel.trySend(false)
    }

    /**
     * Held by readPackets for the duration of an incoming message; the other code paths only lock
     * and release it to wait.
     */
    private val readMessageMutex = Mutex()

    /**
     * Sends a packet and waits up to 2 s for ACK; a NAK or a timeout triggers a resend. retryCount
     * starts at -1 so the first send counts as 0, and with MAX_PACKET_RETRY 3 the packet is sent
     * at most 4 times before the ProtocolException.
     */
    private suspend fun sendPacket(packet: Packet) {
        var ack = false
        var retryCount = -1

        waitForReadMessageIdle()

        do {
            ++retryCount
            val s = System.currentTimeMillis()
            val sent = packet.encodeToByteArray(encoding)

            log.debug(TAG, "Size of package ${sent.size}")
            //clear channel, discard all old receives
            ackChannel.tryReceive().getOrNull()
            conn.outputStream.write(sent)
            conn.outputStream.flush()

            log.debug(TAG, "Sending packet(${packet.packetNumber.toInt()}). CMD=${packet.fullCommand}")

            withTimeoutOrNull(ACK_TIMEOUT_MS) {
                while (true) {
                    try {
                        // Non-cancellation errors are logged and the wait is retried. Cancellation
                        // is rethrown so the timeout can end the block.
                        ack = ackChannel.receive()
                        break
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        log.error(
                            TAG,
                            "Error waiting for packet ACK: $e Send time=${System.currentTimeMillis() - s}",
                        )
                    }
                }
                true
            } ?: run {
                log.info(
                    TAG,
                    "Timeout waiting for packet ACK. Sending packet again. CMD: ${packet.fullCommand} PacketNumber: ${packet.packetNumber.toInt()} t=${Thread.currentThread().id}",
                )
            }

            // After a timeout ack keeps its false value, because it is only assigned from a
            // received channel value.
            if (ack) {
                break
            }

            log.debug(TAG, "Packet NOT ACKED!")

            if (retryCount + 1 > MAX_PACKET_RETRY) {
                throw ProtocolException("Max packet resends reached for CMD: ${packet.fullCommand}, packetNumber: ${packet.packetNumber.toInt()}")
            }

            // Before resending, waits for any incoming message read to finish.
            waitForReadMessageIdle()
        } while (true)

        log.debug(TAG, "Packet ACKED!")
    }

    /**
     * The request must also be a MessageData, otherwise the cast throws before anything is
     * written.
     */
    override suspend fun send(request: Request) {
        log.debug(TAG, "Send request CMD: ${request.requestCommand} t=${Thread.currentThread().name}")

        val message = messageFactory.createMessage(request as MessageData)

        waitForReadMessageIdle()

        log.debug(TAG, "Write transmission acquired ${request.requestCommand}")

        val os = DataOutputStream(conn.outputStream)
        os.writeByte(SOH.toInt())

        // Any failure while sending packets is held here so EOT is still written to close the
        // message, and is then rethrown.
        var ex: Throwable? = null

        //we don't care what happend at this point as long as we send the EOT at the end
        try {
            message.packets.forEach {
                log.debug(TAG, "Packet: ${it.packetNumber + 1}/${message.packets.size}")
                it.debugPrintObject(TAG)
                log.debug("MESSAGE", "    Sent Message -> ${request.let { it::class.simpleName }}[${request.command}]")
                try {
                    sendPacket(it)
                } catch (e: ProtocolException) {
                    log.debug(TAG, "send -> Protocol exception $e")
                    throw e
                }
            }
        } catch (e: Throwable) {
            ex = e
        }

        // Waits for the read mutex again before closing the message with EOT.
        waitForReadMessageIdle()

        os.writeByte(EOT.toInt())
        os.flush()

        log.debug(TAG, "Write transmission done ${request.requestCommand}")
        ex?.let { throw it }
    }

    /**
     * Locking and immediately releasing suspends until any readPackets call in progress releases
     * the mutex.
     */
    private suspend fun waitForReadMessageIdle() {
        readMessageMutex.withLock { }
    }

    override suspend fun connect() {
        conn.connect()
    }

    override suspend fun disconnect() {
        conn.disconnect()
    }

    override suspend fun reconnect() {
        conn.reconnect()
    }

    /**
     * Pushes an ACK (true) or NAK (false) result into the channel that sendPacket waits on, as if
     * it had arrived from the line.
     */
    internal suspend fun sendPacketACK(ack: Boolean) {
        ackChannel.send(ack)
    }

    companion object {
        /**
         * Control bytes of the framing; ACK and NAK are also removed from the input by
         * ReadMessageTransmission's filter.
         */
        const val ACK: Byte = 0x06
        const val NAK: Byte = 0x15
        const val SOH: Byte = 0x01
        const val STX: Byte = 0x02
        const val ETX: Byte = 0x03
        const val EOT: Byte = 0x04

        private const val MAX_PACKET_NUM = 8
        private const val PACKET_HEADER_BYTES = 18
        private const val MAX_PACKET_BYTES = 1024
        private const val MAX_PACKET_BODY_CHARS_FOR_PRINTER = 522
        public const val MAX_PACKET_BODY_CHARS = 540
        /**
         * Equals MAX_PACKET_BYTES minus PACKET_HEADER_BYTES (1024 - 18). readPacket applies it to
         * the encoded body, LRC characters included.
         */
        public const val MAX_PACKET_BODY_BYTES = 1006

        const val MAX_PACKET_RETRY = 3

        const val ACK_TIMEOUT_MS = 2_000L
        const val NEW_MESSAGE_TIMEOUT_MS = 10_000L
        const val NEW_PACKET_TIMEOUT_MS = 4000L
        /**
         * Reading a packet uses the same 4 s limit as waiting for the next framing byte.
         */
        const val READ_PACKET_TIMEOUT_MS = NEW_PACKET_TIMEOUT_MS

        private const val TAG = "Protocol"
    }
}
