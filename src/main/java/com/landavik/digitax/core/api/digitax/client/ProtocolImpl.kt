/*
 * Implements a framed serial protocol over a TaximeterConnection in both directions. On the read
 * side, a message runs from SOH through STX…ETX packets to EOT; each packet is checked against its
 * LRC and answered with ACK or NAK. On the send side, a Request's constructor properties are
 * marshalled by reflection into a body, split into packets, and each packet is resent until ACKed.
 * Incoming ACK/NAK bytes are filtered out of the input stream and handed to the sender through
 * ackChannel. readMessageMutex keeps the sender from writing while a message is being read, and
 * lastMessageStateChannel publishes the progress of each incoming message.
 */
package com.landavik.digitax.core.api.digitax.client

import com.landavik.digitax.core.TaximeterConnection
import com.landavik.digitax.core.api.digitax.model.DeviceID
import com.landavik.digitax.core.api.digitax.model.Message
import com.landavik.digitax.core.api.digitax.model.Packet
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.util.AsyncDataInputStream
import com.landavik.digitax.core.util.FilterInputStream
import com.landavik.digitax.core.util.InputStreamRecorder
import com.landavik.digitax.core.util.debugPrintObject
import java.io.DataOutputStream
import java.io.InputStream
import kotlin.math.ceil
import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Impl of the DigiTax Serial Protocol.
 */
class ProtocolImpl(
    private val conn: TaximeterConnection,
    private val encoding: Encoding,
    private val messageBodyMapper: MessageBodyMapper
) : Protocol {
    companion object {
        /** Start of Message */
        const val SOH = 0x01.toByte()

        /** Start of Packet */
        const val STX = 0x02.toByte()

        /** End of Packet */
        const val ETX = 0x03.toByte()

        /** End of Message */
        const val EOT = 0x04.toByte()

        /** Acknowledge */
        const val ACK = 0x06.toByte()

        /** Negative Acknowledge*/
        const val NAK = 0x15.toByte()

        /** Maximum packet size in bytes */
        private const val MAX_PACKET_BYTES = 1024

        /** Packet numbers in a message wrap around at this value (range: 0..7) */
        private const val MAX_PACKET_NUM = 8

        /**
         * MAX_PACKET_BODY_BYTES derives from this value: 1024 - 18 = 1006 bytes. readPacket
         * enforces that limit on the raw body, which includes the two LRC bytes.
         */
        private const val PACKET_HEADER_BYTES = 18

        /** Max size of Message packet Body in binary format (bytes) */
        const val MAX_PACKET_BODY_BYTES = MAX_PACKET_BYTES - PACKET_HEADER_BYTES

        /** Max size of Message packet Body in ASCII format (characters) */
        const val MAX_PACKET_BODY_CHARS = 540

        private const val MAX_PACKET_BODY_CHARS_FOR_PRINTER = MAX_PACKET_BODY_CHARS - 18

        /** After time without receiving new packet from taximeter we give up and return an error */
        const val NEW_PACKET_TIMEOUT_MS = 4000L

        /** Ack timeout if no ACK received we resend packet */
        const val ACK_TIMEOUT_MS = 2000L

        /** Max resends of a packet that was not acknowledged */
        const val MAX_PACKET_RETRY = 3

        /** Timeout for reading the data of one packet */
        const val READ_PACKET_TIMEOUT_MS = 4000L

        private const val TAG = "Protocol"
    }

    /**
     * Carries the peer's answers to our packets: true for ACK, false for NAK. Being conflated, it
     * keeps only the newest answer, and send never suspends, so the input filter can push into it
     * without blocking.
     */
    internal val ackChannel = Channel<Boolean>(Channel.CONFLATED)

    /**
     * readPackets holds this for the whole of an incoming message. sendPacket takes it only
     * briefly, so a packet is never written while a message is being read in.
     */
    private val readMessageMutex = Mutex()

    /**
     * Lets only one send run at a time, so the SOH…EOT frames of two requests cannot interleave.
     */
    private val sendMutex = Mutex()

    /**
     * Conflated broadcast, so a subscriber sees only the latest state: NewTransmission, Failed or
     * Finished.
     */
    override val lastMessageStateChannel = BroadcastChannel<Protocol.LastMessageState>(Channel.CONFLATED)


    /**
     * Each call builds a fresh ReadMessageTransmission, with a new ACK/NAK filter and
     * AsyncDataInputStream over the connection's input stream.
     */
    override suspend fun readMessage() = ReadMessageTransmission().readMessage()

    inner class ReadMessageTransmission() {


        // runBlocking bridges from the filter callback into the suspending channel send. Because
        // ackChannel is conflated, that send returns at once.
        internal val ackFilteredInputStream =
            FilterInputStream(conn.inputStream) { byte ->
                // ACK/NAK answers to our own packets go to the sender, not into the message stream
                when (byte.toByte()) {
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
        internal val dataInputStream = AsyncDataInputStream(ackFilteredInputStream)

        /**
         * Read a Message from given stream
         */
        suspend fun readMessage(): Message {
            //Sometimes there are some garbage characters before the sign of new message
            // so we need to wait for SOH
            var firstCh = dataInputStream.readByte()
            // Bytes before SOH are discarded and logged in hex; the loop ends only once SOH is
            // read.
            while (firstCh != SOH) {
                val c = "%02x".format(firstCh)
                log.info(TAG, "Unknown character while waiting for start of message $c")
                firstCh = dataInputStream.readByte()
            }
            // NewTransmission is published once per SOH, including a restart after
            // NewMessageStartedException.
            lastMessageStateChannel.send(Protocol.LastMessageState.NewTransmission)
            val packets = mutableListOf<Packet>()
            while (true) {
                try {
                    log.debug(TAG, "Start of message")
                    val packet = readPackets()
                    // readPackets returns a new list on each attempt, so after a restart only the
                    // packets of the final, completed attempt are kept.
                    packets.clear()
                    packets.addAll(packet)
                    log.debug(TAG, "Message received. CMD: ${packets.firstOrNull()?.fullCommand}")
                    break
                } catch (e: NewMessageStartedException) {
                    // Let's discard the previous message and read the new one.
                    log.warn(TAG, "Got SOH while reading packet. Old message discarded.")
                    // readPackets has already published Failed for the abandoned message, so
                    // subscribers see Failed and then NewTransmission.
                    lastMessageStateChannel.send(Protocol.LastMessageState.NewTransmission)
                }
            }
            // This happens when EOT follows SOH with no packet accepted, for example when every
            // packet in the message was NAKed.
            if (packets.isEmpty()) {
                val e = ProtocolException("Message without any packets")
                lastMessageStateChannel.send(Protocol.LastMessageState.Failed(packets, e))
                throw e
            }
            return Message(packets).also {
                lastMessageStateChannel.send(Protocol.LastMessageState.Finished(it))
            }
        }

        /**
         * Read packets of Message from given stream
         * and send acknowledge (ACK/NAK) to sender for every packet.
         */
        suspend fun readPackets(): List<Packet> = readMessageMutex.withLock {
            val packets = mutableListOf<Packet>()
            try {

                // Loops over start bytes until EOT. Each iteration handles one packet or skips one
                // unexpected byte, and each start byte gets its own 4000 ms wait.
                nextPacket@ while (true) {
                    val start = System.currentTimeMillis()
                    val startByte = try {
                        withTimeout(NEW_PACKET_TIMEOUT_MS) { dataInputStream.readByte() }
                    } catch (e: TimeoutCancellationException) {
                        log.error(TAG, "!!!!GOT NEW_PACKET_TIMEOUT_MS!!!! Should we increase it?")
                        throw ProtocolException("Timeout waiting for new packet (STX) or end of message (EOT)")
                    }

                    when(startByte) {
                        // ACK goes out only after the packet has fully parsed and passed its LRC
                        // check within READ_PACKET_TIMEOUT_MS. Any ProtocolException or timeout in
                        // that step gets a NAK instead, and the peer is expected to resend.
                        STX -> try {
                            withTimeout(READ_PACKET_TIMEOUT_MS) {
                                packets.add(readPacket(dataInputStream))
                            }
                            sendACK()
                        } catch (e: ProtocolException) {
                            log.warn(TAG, "Error reading packet(${packets.size + 1}): $e")
                            // Bytes left over from a rejected packet are not skipped here. The
                            // next iterations read them as start bytes and log them as unknown
                            // until STX, EOT or SOH arrives.
                            sendNAK()
                        } catch (e: TimeoutCancellationException) {
                            log.warn(TAG, "Timeout reading packet data... Packet NAK sent.")
                            sendNAK()
                        }
                        EOT -> break@nextPacket
                        // A new SOH in the middle of a message abandons the current one.
                        // readMessage catches this exception and starts reading again.
                        SOH -> throw NewMessageStartedException()
                        else -> {
                            val c = "%02x".format(startByte)
                            log.warn(
                                TAG,
                                "Unknown character while waiting for start of packet or end of message $c"
                            )
                        }
                    }
                    if(packets.isNotEmpty())
                        log.debug(TAG, "ReadPackage[${packets.last().fullCommand}] Part[${packets.last().body.size}]: ${System.currentTimeMillis() - start} ms")
                }
            } catch (e: Exception) {
                // Every failure, including the new-packet timeout and NewMessageStartedException,
                // publishes the packets accepted so far before the exception propagates.
                lastMessageStateChannel.send(Protocol.LastMessageState.Failed(packets, e))
                throw e
            }
            packets
        }
    }

    /**
     * Read a Packet from given stream
     */
    internal suspend fun readPacket(connInputStream: InputStream): Packet {
        // The recorder keeps every raw byte read from this point on; it is needed for the LRC
        // calculation below.
        val recorder = InputStreamRecorder(connInputStream)
        val encodedReader = EncodedReaderWrapper(recorder, encoding)

        val source = try {
            // An IllegalArgumentException from DeviceID.from becomes a ProtocolException, so
            // readPackets answers with a NAK.
            DeviceID.from(encodedReader.readShort())
        } catch (e: IllegalArgumentException) {
            throw ProtocolException("Failed to parse source id. Msg: ${e.message}")
        }
        val destination = try {
            DeviceID.from(encodedReader.readShort())
        } catch (e: java.lang.IllegalArgumentException) {
            throw ProtocolException("Failed to parse destination id. Msg: ${e.message}")
        }
        val commandA = encodedReader.readByte()
        val commandB = encodedReader.readByte()
        val packetNumber = encodedReader.readByte()

        val body = mutableListOf<Byte>()

        // Body bytes are read raw, unlike the header fields, which go through the encoding.
        var byte = encodedReader.readRawByte()
        while (byte != ETX) {
            body.add(byte)
            // The check runs after each byte is added, so the raw body with LRC may hold up to
            // 1006 bytes; the 1007th byte throws.
            if (body.size > MAX_PACKET_BODY_BYTES) {
                throw ProtocolException("Packet body too long (max $MAX_PACKET_BODY_BYTES allowed)")
            }
            byte = encodedReader.readRawByte()
        }
        // The last two raw bytes before ETX are the encoded LRC, so a body shorter than two bytes
        // cannot be valid.
        if (body.size < 2) {
            throw ProtocolException("Packet body too short to contain LRC (${body.size} bytes)")
        }
        val lrc = byteArrayOf(body[body.size - 2], body[body.size - 1])
        body.removeAt(body.size - 1)  // remove LRC from body of packet
        body.removeAt(body.size - 1)  // remove LRC from body of packet

        // encoding.decodeByte turns the two-byte LRC into a single byte to compare with the
        // calculated value.
        val packetLRC = encoding.decodeByte(lrc)


        // The LRC covers STX plus the header and body, without the LRC bytes and ETX. The record
        // ends with LRC1, LRC2 and ETX, so dropping its last 3 entries leaves exactly the header
        // and body bytes.
        val headerLcr = listOf(STX.toInt()) + recorder.record.subList(0, recorder.record.size - 3)
        val calculatedLRC = calculateLRC(headerLcr)
        // A mismatch throws ProtocolException, which readPackets turns into a NAK.
        if (packetLRC != calculatedLRC) {
            val packetLRCHex = "%02x".format(packetLRC)
            val calculatedLRCHex = "%02x".format(calculatedLRC)
            throw ProtocolException("Packet LRC check failed. Packet LRC: $packetLRCHex, calculated LRC: $calculatedLRCHex weird=${encodedReader.debugBuffer}")
        }
        // The body returned here excludes the LRC, which is passed separately as the calculated
        // value.
        return Packet(source, destination, commandA, commandB, packetNumber, body, calculatedLRC)
    }

    /**
     * The single ACK byte is flushed at once so the peer is not left waiting for it.
     */
    private fun sendACK() {
        conn.outputStream.write(ACK.toInt())
        conn.outputStream.flush()
    }

    /**
     * Called from the input filter when an ACK byte arrives; it wakes the sendPacket call waiting
     * on ackChannel.
     */
    internal suspend fun ackReceived() {
        log.debug(TAG, "ACK received t=${Thread.currentThread().id}, ${Thread.currentThread().name}")
        ackChannel.send(true)
        log.debug(TAG, "Ack after send")
    }

    private fun sendNAK() {
        conn.outputStream.write(NAK.toInt())
        conn.outputStream.flush()
    }

    /**
     * Pushes false into ackChannel. sendPacket does not resend on it, but keeps waiting until an
     * ACK arrives or the timeout runs out.
     */
    internal suspend fun nakReceived() {
        log.debug(TAG, "NAK received t=${Thread.currentThread().id}, ${Thread.currentThread().name}")
        ackChannel.send(false)
    }


    /**
     * Send Packet and wait for its ACK, sending it again if needed
     */
    @kotlin.Suppress("BlockingMethodInNonBlockingContext")
    private suspend fun sendPacket(packet: Packet) {
        // ack becomes true only when ACK is received; i counts failed attempts.
        var ack = false
        var i = 0
        while (true) {
            // Waits out any incoming message first, so the packet is not written while the peer is
            // sending.
            waitForReadMessageIdle()
            val innerStartTime = System.currentTimeMillis()
            val buf = packet.encodeToByteArray(encoding)
            log.debug(TAG, "Size of package ${buf.size}")
            // Drops any stale ACK/NAK left in the conflated channel, so it cannot be taken as the
            // answer to this write.
            ackChannel.poll()
            // Writing under the read mutex keeps the write from overlapping a readPackets run that
            // started after the idle wait.
            readMessageMutex.withLock {
                conn.outputStream.write(buf)
                conn.outputStream.flush()
            }

            log.debug(
                TAG,
                "Sending packet(${packet.packetNumber.toInt()}). CMD=${packet.fullCommand}"
            )
            // Returns true on ACK and null on timeout. A NAK (false) just loops back to receive
            // again, so one attempt always lasts up to ACK_TIMEOUT_MS unless an ACK arrives.
            val isTimeout = withTimeoutOrNull(ACK_TIMEOUT_MS) {
                do {
                    val remaining =
                        ((innerStartTime + ACK_TIMEOUT_MS) - System.currentTimeMillis()).coerceAtLeast(
                            0
                        )
                    log.debug(
                        TAG,
                        "Waiting for ack($remaining) t=${Thread.currentThread().id}, ${Thread.currentThread().name}"
                    )
                    val isACK = (ackChannel.receive())
                    log.debug(TAG, "Ack after receive $isACK")
                    log.debug(
                        TAG,
                        "Ack received / return"
                    )
                    if (isACK) {
                        ack = true
                        return@withTimeoutOrNull true
                    }
                } while (true)
                false
            }

            // isTimeout is only null here when the timeout expired without an ACK.
            if (isTimeout != true) {
                log.info(
                    TAG,
                    "Timeout waiting for packet ACK. Sending packet again. CMD: ${packet.fullCommand} PacketNumber: ${packet.packetNumber.toInt()} t=${Thread.currentThread().id}"
                )
            }

            if (ack) {
                break
            }
            log.debug(TAG, "Packet NOT ACKED!")
            // i is incremented after each failed attempt, so the packet is sent at most 4 times:
            // the check fails only once i reaches 4 (greater than 3).
            if (++i > MAX_PACKET_RETRY) {
                throw ProtocolException("Max packet resends reached for CMD: ${packet.fullCommand}, packetNumber: ${packet.packetNumber.toInt()}")
            }
        }

        log.debug(TAG, "Packet ACKED!")
    }

    /**
     * Acquiring and releasing the mutex at once suspends until any readPackets in progress ends;
     * the lock is not held afterwards.
     */
    private suspend fun waitForReadMessageIdle() {
        readMessageMutex.withLock {

        }

    }

    /**
     * Serialize `request` into a Message, convert it into special format and send it to the tax.
     */
    override suspend fun send(request: Request) {
        log.debug(TAG, "Send request CMD: ${request.requestCommand} t=${Thread.currentThread().name}")


        // Walks the primary constructor's parameters in declaration order, so the body's field
        // order follows the constructor, not property order.
        val bodyChars = try {
                val kClass = request::class
                val constructor = kClass.primaryConstructor
                    ?: throw IllegalArgumentException("Class ${kClass.qualifiedName} must have a constructor")
                constructor.parameters.map { parameter ->
                    val options = parameter.annotations.filterIsInstance<Options>().firstOrNull()
                    // A parameter annotated with Options(skip = true) adds nothing to the body.
                    if (options?.skip == true)
                        emptyList()
                    else {
                        // The value comes from the public member property whose name matches the
                        // parameter; without one, marshalling fails.
                        val property =
                            kClass.memberProperties.filter { it.visibility == KVisibility.PUBLIC }
                                .firstOrNull { it.name == parameter.name }
                                ?: throw IllegalArgumentException("Class ${kClass.qualifiedName} has no property for constructor parameter ${parameter.name}")

                        // A null property value is also a marshalling failure, so every
                        // non-skipped value must be non-null.
                        @Suppress("UNCHECKED_CAST")
                        val value = (property as KProperty1<Any, *>).get(request)
                            ?: throw IllegalArgumentException("Failed to get value ${kClass.qualifiedName}.${parameter.name}")
                        try {
                            messageBodyMapper.marshalPropertyValue(encoding, parameter, options, value)
                                .toList()
                        } catch (e: MessageBodyMapper.UnsupportedTypeException) {
                            throw e
                        }
                    }
                }.flatten()
        } catch (e: IllegalArgumentException) {
            // Marshalling failures surface to callers as ProtocolException, before anything is
            // written to the connection.
            throw ProtocolException("Failed to marshal request: $request. Exception in mapper: $e")
        }

        // sendMutex covers everything from SOH to EOT, so concurrent sends are serialized.
        sendMutex.withLock {
        waitForReadMessageIdle()

        log.debug(TAG, "Write transmission acquired ${request.requestCommand}")
        // Start a Message
        val outputStream = DataOutputStream(conn.outputStream)
        // SOH is written without its own flush; it reaches the peer with the first packet, which
        // sendPacket flushes.
        outputStream.writeByte(SOH.toInt())

        // Calculate max number of packets. If there is only one packet in this message, packetNum will be 1
        val packetNum = ceil(bodyChars.size.toDouble() / MAX_PACKET_BODY_CHARS).toInt().coerceAtLeast(1)

        try {
            // Send `packetNum` packets, each containing a part of the request body.
            // Every packet must be acknowledged by the receiver to continue sending next packets.
            for (packetNumber in 0 until packetNum) {
                var packetSize = MAX_PACKET_BODY_CHARS
                if (packetNumber == packetNum - 1)
                    // Only the last packet takes the remainder. Continuing the 1200-char example:
                    // 1200 - 2 * 540 = 120 chars, so the packets hold 540, 540 and 120 chars.
                    packetSize = bodyChars.size - packetNumber * MAX_PACKET_BODY_CHARS

                // This slices the body at [packetNumber * 540, packetNumber * 540 + packetSize);
                // for the third packet that is [1080, 1200).
                val packetBody = bodyChars.subList(packetNumber * MAX_PACKET_BODY_CHARS, packetNumber * MAX_PACKET_BODY_CHARS + packetSize)
                val packet = Packet(
                    source = DeviceID.MDT,
                    destination = DeviceID.Taximeter,
                    commandA = request.requestCommand[0].code.toByte(),
                    commandB = request.requestCommand[1].code.toByte(),
                    packetNumber = (packetNumber % MAX_PACKET_NUM).toByte(),
                    body = packetBody
                )

                log.debug(TAG, "Packet: ${packetNumber + 1}/${packetNum}")
                packet.debugPrintObject(TAG)
                log.debug(
                    "MESSAGE",
                    "    Sent Message -> ${request::class.simpleName}[${request.command}]"
                )
                // Suspends until the peer ACKs this packet, or throws ProtocolException after the
                // retries run out; the next packet is not sent before that.
                sendPacket(packet)
            }
        } catch (e: ProtocolException) {
            // End the message also in case of error.
            log.debug(TAG, "send -> Protocol exception $e")
            // EOT is still written on failure so the peer sees the message end, and the exception
            // is then rethrown.
            outputStream.writeByte(EOT.toInt())
            outputStream.flush()
            throw e
        }

        // Sending completed
        waitForReadMessageIdle()
        // EOT is written only after waiting out any incoming message, so it does not land inside
        // one.
        outputStream.writeByte(EOT.toInt())
        outputStream.flush()
        log.debug(TAG, "Write transmission done ${request.requestCommand}")
        log.debug(TAG, "END request CMD: ${request.requestCommand}")
        }
    }

    /**
     * Extends IllegalArgumentException; it is thrown by readPackets on an unexpected SOH and
     * caught by readMessage to restart reading.
     */
    class NewMessageStartedException : IllegalArgumentException("New message started while reading packet")


    /**
     * Pushes an answer straight into ackChannel, just as the input filter does for ACK and NAK
     * bytes, but without logging.
     */
    internal suspend fun sendPacketACK(ack: Boolean) {
        ackChannel.send(ack)
    }
}
