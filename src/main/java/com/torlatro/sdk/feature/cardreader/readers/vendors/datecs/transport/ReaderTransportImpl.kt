/*
 * Runs a reader-side protocol transport over supplied read and write functions. A coroutine
 * started at construction reads framed response containers, turns them into commands, and routes
 * each one to either the event stream or a response channel. Callers send commands through send,
 * which writes one container and waits for the response whose sequence matches, or through
 * sendWithoutResponse; a mutex lets only one of these run at a time. Once setEncryption is called,
 * outgoing containers are encrypted and encrypted incoming containers are decrypted. A read or
 * validation failure that yields a null ends the reader loop, closes both channels and sets
 * connectedState to false.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.EncryptedResponseContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.PlainResponseContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.RequestContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.ResponseContainer
import com.torlatro.sdk.io.toHexString
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Buffer

internal class ReaderTransportImpl(
    private val ioDispatcher: CoroutineDispatcher,
    override val type: TransportType,
    private val readData: suspend () -> ByteArray?,
    private val writeData: suspend (ByteArray) -> Boolean
) : CoroutineScope, ReaderTransport {
    /**
     * The scope's own Job is the parent of the reader coroutine, so close can cancel that
     * coroutine without touching the dispatcher.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job()
    /**
     * Starts true, and only goDisconnected sets it to false; nothing here sets it back.
     */
    override val connectedState = MutableStateFlow(true)

    /**
     * Volatile because setEncryption writes it on a caller's thread, while the reader coroutine
     * and sendCommand read it.
     */
    @Volatile
    private var encryption: ChannelEncryption? = null

    /**
     * Bytes read past the end of the last container; only touched on the reader coroutine.
     */
    private var leftover = ByteArray(0)

    internal val logger = Log.get("ReaderTransport[$type]")
    private val mutex = Mutex()
    /**
     * Holds non-event commands until send consumes them; a response that arrives while no send is
     * waiting stays buffered, and the next send's sequence filter drops it unless its sequence
     * matches.
     */
    internal val responseChannel = Channel<CroneCommand>(Channel.BUFFERED)
    private val eventChannel = Channel<CroneCommand>(Channel.BUFFERED)

    /**
     * Starts the reader loop at once, so readData is called as soon as the object exists.
     */
    init {
        receiveCommands()
    }

    private fun goDisconnected() {
        responseChannel.close()
        eventChannel.close()
        connectedState.value = false
    }

    /**
     * Reads bytes 4 and 5 as a big-endian signed 16-bit length, so 0x00 0x0A gives 10; callers
     * pass at least 6 bytes, which readUntilCronePrefix guarantees.
     */
    private fun parseSize(data: ByteArray): Int = Buffer().use { buffer ->
        buffer.write(data, 4, 2)
        buffer.readShort().toInt()
    }

    /**
     * Starts from the bytes carried over from the previous container, then keeps reading until the
     * buffer begins with the prefix and holds a 6-byte header. It returns everything buffered,
     * which may already include payload or later bytes, or null if readData fails.
     */
    private suspend fun readUntilCronePrefix(): ByteArray? = Buffer().use { buffer ->
        buffer.write(leftover)
        leftover = ByteArray(0)
        while (!skipBytesUntilCronePrefix(buffer) || buffer.size < 6) {
            buffer.write(readData() ?: return@use logger.e("Cannot read data with crone prefix").let { null })
        }
        buffer.readByteArray()
    }

    private suspend fun receiveCommand(): CroneCommand? {
        val container = receiveContainer()
        val command = when (container) {
            null -> {
                logger.e("Cannot read response")
                null
            }
            is PlainResponseContainer -> container.toCommand()
            is EncryptedResponseContainer -> {
                val encryption = this.encryption
                if (encryption == null) {
                    logger.e("Encrypted command received while encryption is not set")
                    // Drops this container and reads the next one instead, so the reader loop
                    // keeps running.
                    return receiveCommand()
                }
                val decrypted = container.decrypt(encryption)
                if (decrypted.isValid) {
                    decrypted.toCommand()
                } else {
                    logger.e("Response container is not valid after decrypted")
                    null
                }
            }
            else -> throw IllegalStateException("Unexpected response type")
        } ?: return null
        // Any null returned from here ends the reader loop in receiveCommands and disconnects the
        // transport.
        if (!command.isValid) {
            logger.e("Response command is not valid: $command")
            return null
        }
        logger.d("App <- Reader $command")
        return command
    }

    /**
     * Sends event commands to eventChannel and all others to responseChannel; send suspends while
     * a channel's buffer is full, which pauses reading.
     */
    private fun receiveCommands() = launch {
        loop@ while (true) {
            val command = receiveCommand() ?: break@loop
            if (command.isEvent) eventChannel.send(command) else responseChannel.send(command)
        }
        logger.e("Cannot receive command")
        // Reached only after receiveCommand returns null; close reaches goDisconnected separately
        // by cancelling this coroutine.
        goDisconnected()
    }

    private suspend fun receiveContainer(): ResponseContainer? = Buffer().use { buffer ->
        val initialBytes = readUntilCronePrefix() ?: return@use null
        // A container is the 6-byte header, then size payload bytes, then one trailing byte. For
        // example, size 10 with 8 bytes already read leaves 10 - 2 + 1 = 9 bytes to read.
        val size = parseSize(initialBytes)
        buffer.write(initialBytes)

        // Bytes still missing after the 6-byte header, plus one trailing byte
        var dataSize = size - (initialBytes.size - 6) + 1

        // Appends whole chunks, so the last chunk can overshoot and make dataSize negative; if
        // initialBytes already held the whole container, the loop is skipped.
        while (dataSize > 0) {
            readData()?.also {
                buffer.write(it)
            }?.also {
                dataSize -= it.size
            } ?: return@use logger.e("Cannot read partial data for container").let { null }
        }

        // Keep anything read beyond the end of this container for the next one
        val containerData = buffer.readByteArray().let {
            // A negative dataSize means the last read ran past this container; for example 12
            // bytes read when 9 were missing leaves -3, so the last 3 bytes are carried over to
            // the next container.
            if (dataSize >= 0) it else {
                leftover = it.sliceArray(it.size + dataSize until it.size)
                it.sliceArray(0 until it.size + dataSize)
            }
        }

        val container = ResponseContainer.wrap(containerData)
        // A non-zero status is treated like an invalid container, and the null returned here ends
        // the reader loop.
        if (!container.isValid || container.status != 0) {
            logger.e("Response container is not valid. Status: ${container.status} Data: ${containerData.toHexString()}")
            return null
        }

        container
    }

    /**
     * Once encryption is set, wraps the command encrypted with its sequence, otherwise wraps it
     * plain; returns the result of writeData without waiting for any response.
     */
    internal suspend fun sendCommand(command: CroneCommand): Boolean {
        val container = encryption?.let {
            RequestContainer.wrap(it, 0, command.sequence.toInt(), command.rawData())
        } ?: RequestContainer.wrap(command.rawData())
        val sent = writeData(container.rawData())
        if (sent) {
            logger.d("App -> Reader $command")
        } else {
            logger.e("Cannot send command: $command")
        }
        return sent
    }

    // Drops leading bytes until a 0x11 followed by 0x00 or 0x80 is at the head of the buffer
    private fun skipBytesUntilCronePrefix(buffer: Buffer): Boolean {
        // Scans a peek copy so no bytes are consumed until the number to drop is known.
        val peek = buffer.peek()

        var skipped = 0L
        var found = false
        while (!peek.exhausted() && !found) {
            // -128 is 0x80 as a signed byte. A lone 0x11 at the end is not counted, so it stays
            // for the next read to complete the pair; 0x11 followed by any other byte drops both
            // bytes.
            skipped += if (peek.readByte().toInt() != 17) 1 else {
                when {
                    peek.exhausted() -> continue
                    peek.readByte().toInt().let { it == 0 || it == -128 } -> {
                        // The matched pair is not added to skipped, so it stays at the head of the
                        // buffer.
                        found = true
                        continue
                    }
                    else -> 2
                }
            }
        }
        buffer.skip(skipped)
        return found
    }

    override suspend fun close() {
        logger.d("Closing transport")
        // Cancels the reader loop and waits for it to finish before the channels are closed.
        coroutineContext[Job]?.cancelAndJoin()
        goDisconnected()
    }

    override val events: Flow<CroneCommand>
        get() = eventChannel.receiveAsFlow()

    /**
     * The mutex lets only one sender collect responseChannel at a time, and the 10 second timeout
     * covers both the write and the wait. If the channel closes, the flow ends with no match and
     * the result is ReceiveFailed.
     */
    override suspend fun send(command: CroneCommand): Send = mutex.withLock {
        withContext(ioDispatcher) {
            withTimeoutOrNull(10000L) {
                if (!sendCommand(command)) return@withTimeoutOrNull Send.SendFailed
                responseChannel
                    .receiveAsFlow()
                    .filter { it.sequence == command.sequence }
                    .map { Send.Successful(it) }
                    .firstOrNull() ?: Send.ReceiveFailed
            } ?: Send.Timeout.also { logger.d("Timeout for sending command with response. Request command: $command") }
        }
    }

    /**
     * Takes the same mutex, so this write cannot happen while a send is still waiting for its
     * response.
     */
    override suspend fun sendWithoutResponse(command: CroneCommand): SendWithoutResponse = mutex.withLock {
        withContext(ioDispatcher) {
            withTimeoutOrNull(10000L) {
                if (sendCommand(command)) SendWithoutResponse.Successful else SendWithoutResponse.Failed
            } ?: SendWithoutResponse.Timeout.also { logger.d("Timeout for sending command for response. Request command: $command") }
        }
    }

    /**
     * Applies to containers sent or received after this call; nothing here clears it.
     */
    override fun setEncryption(encryption: ChannelEncryption) {
        this.encryption = encryption
    }

    override fun toString(): String = "Reader transport $type"
}
