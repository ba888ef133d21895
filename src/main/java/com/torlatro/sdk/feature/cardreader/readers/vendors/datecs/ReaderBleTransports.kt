/*
 * Connects to a card reader over Bluetooth Low Energy, sends it commands, matches its replies, and
 * turns what happens into states of a V2 or V3 transport. Each transport posts its commands to one
 * events loop and hands them to a BleReaderLink, which reports back through BleLinkEvents. The
 * transport turns those reports into state updates. The link's writer, reader, channel key and
 * single awaited command are touched only on the loop. A thread per connection does the blocking
 * reads and posts each frame back to the loop. A key set with Encrypt holds until the link closes,
 * and a command sent expecting a response waits at most five seconds.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueReader
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.bluetooth.StreamableCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.WritableCharacteristic
import com.torlatro.sdk.feature.cardreader.readers.manager.transport
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneEncryptedCommandReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.EncryptedResponseContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.PlainResponseContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.fixReaderResponse
import com.torlatro.sdk.io.DataChunk
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Seconds a sent command waits for its matching response before the link reports a timeout.
 */
private const val COMMAND_TIMEOUT_SECONDS = 5L

/**
 * What a Bluetooth Low Energy reader link reports, in the words of its reader generation.
 */
internal interface BleLinkEvents {
    fun disconnected()
    fun connected()
    /**
     * command is the sent command this response answers, or null for events and for responses
     * nothing was waiting for.
     */
    fun received(command: CroneCommand?, response: CroneCommand)
    fun timeout(command: CroneCommand)
    fun notSent(command: CroneCommand)
}

/**
 * The link to a V2 or V3 reader over Bluetooth Low Energy: the reader's notifying characteristic
 * brings its frames, the writable one takes ours. Frames are encrypted once a channel key is set.
 * Everything runs on [loop]; reading runs on a thread of its own.
 */
internal class BleReaderLink(
    private val loop: EventsLoop,
    private val tag: String,
    private val newCommandReader: (CharacteristicValueReader) -> CroneEncryptedCommandReader,
    private val events: BleLinkEvents,
) {
    private val logger = Log.get(tag)
    private var reader: CroneEncryptedCommandReader? = null
    private var writer: CharacteristicValueWriter? = null
    private var encryption: ChannelEncryption? = null
    /**
     * The one command awaiting its response. A later send that expects a response replaces it, and
     * after that the older command can no longer time out or be matched.
     */
    private var pending: CroneCommand? = null
    /**
     * Name used both to schedule and to cancel this link's timeout. The hash keeps links with the
     * same tag from sharing a name on one loop.
     */
    private val timeoutTask = "$tag-timeout-${hashCode()}"

    /**
     * Takes the first notifying and the first writable characteristic across all services. If
     * either is missing, first() throws and the link closes, reporting disconnected.
     */
    fun connect(name: String, peripheral: Peripheral) {
        MonitoredThreads.thread("$tag-${peripheral.address}") {
            try {
                val characteristics = peripheral.services.flatMap { it.characteristics }
                val rx = characteristics.filterIsInstance<StreamableCharacteristic>().first().newReader()
                val tx = characteristics.filterIsInstance<WritableCharacteristic>().first().newWriter()
                val commandReader = newCommandReader(rx)
                // The reader and writer are set only on the loop, so send and close never race
                // with this thread. Reading starts after this post, so connected is posted before
                // any frame.
                loop.post {
                    reader = commandReader
                    writer = tx
                    events.connected()
                }
                // Blocks this thread until the stream ends or fails.
                read(commandReader)
            } catch (e: Exception) {
                logger.e("Can't connect to $name", e)
                loop.post { close() }
            }
        }.start()
    }

    private fun read(commandReader: CroneEncryptedCommandReader) {
        try {
            while (true) {
                // A null container means the stream ended.
                val container = commandReader.read() ?: break
                loop.post { onContainer(container) }
            }
        } catch (e: IOException) {
            logger.e("Reading failed", e)
        }
        // Closes only if this reader is still current. Once close or a newer connect has replaced
        // it, a finishing old thread must not tear the link down again.
        loop.post { if (reader === commandReader) close() }
    }

    private fun onContainer(container: com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.ResponseContainer) {
        // Encrypted frames are dropped until a key is set, and also when they fail the validity
        // check after decryption. Plain frames pass as they are.
        val response = when (container) {
            is PlainResponseContainer -> container.toCommand()
            is EncryptedResponseContainer -> encryption?.let { key -> container.decrypt(key).takeIf { it.isValid }?.toCommand() }
            else -> null
        } ?: return logger.e("Frame dropped: no key or not valid")
        // Events never answer a command, and a response matches only on the pending sequence. For
        // example, with sequence 7 pending, a response with 7 ends the wait, while one with 8 is
        // passed on with a null command.
        val request = pending?.takeIf { !response.isEvent && it.sequence == response.sequence }
        if (request != null) {
            pending = null
            loop.cancel(timeoutTask)
        }
        events.received(request, response)
    }

    fun send(command: CroneCommand, hasResponse: Boolean) {
        // Without a writer, that is before connected or after close, the command is reported as
        // not sent.
        val out = writer ?: return events.notSent(command)
        try {
            command.encrypt(encryption, 0).write(out)
        } catch (e: IOException) {
            logger.e("Can't send $command", e)
            return events.notSent(command)
        }
        if (hasResponse) {
            pending = command
            loop.schedule(timeoutTask, COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS) {
                // The identity check keeps a timeout from firing for a command that was already
                // answered or was replaced by a later send.
                if (pending === command) {
                    pending = null
                    events.timeout(command)
                }
            }
        }
    }

    /**
     * The same key decrypts incoming frames and encrypts outgoing ones until close clears it.
     */
    fun setEncryption(encryption: ChannelEncryption) {
        this.encryption = encryption
    }

    /**
     * The chain is written raw, without encryption, and nothing is sent when there is no writer. A
     * write failure is only logged, with no notSent event.
     */
    fun wakeUp(chain: ByteArray) {
        try {
            writer?.write(DataChunk.wrap(chain))
        } catch (e: IOException) {
            logger.e("Can't send the wake-up chain", e)
        }
    }

    /**
     * Also reached from a failed connect and from a reading thread that ends. Setting reader to
     * null here makes that thread's later check fail, so it does not close the link a second time.
     */
    fun close() {
        loop.cancel(timeoutTask)
        pending = null
        encryption = null
        reader?.close()
        writer?.close()
        reader = null
        writer = null
        events.disconnected()
    }
}

/**
 * Drives a V2 reader: commands run on the loop in the order posted, and the link's reports become
 * the transport's observable state.
 */
internal class ReaderV2TransportImpl(private val loop: EventsLoop = EventsLoop.transport) : ReaderV2Transport {
    override val state = MutableState.create<ReaderV2Transport.State>(ReaderV2Transport.State.Disconnected)

    private val link = BleReaderLink(loop, "ReaderV2Transport", { com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommandReaderV2(it) }, object : BleLinkEvents {
        override fun disconnected() { state.update { ReaderV2Transport.State.Disconnected } }
        override fun connected() { state.update { ReaderV2Transport.State.ConnectedToRx } }
        // fixReaderResponse is applied to every response before observers of the state see it.
        override fun received(command: CroneCommand?, response: CroneCommand) { state.update { ReaderV2Transport.State.Received(command, response.fixReaderResponse()) } }
        override fun timeout(command: CroneCommand) { state.update { ReaderV2Transport.State.Timeout(command) } }
        override fun notSent(command: CroneCommand) { state.update { ReaderV2Transport.State.NotSent(command) } }
    })

    override fun command(command: ReaderV2Transport.Command) = loop.post {
        when (command) {
            is ReaderV2Transport.Command.Connect -> link.connect(command.name, command.peripheral)
            is ReaderV2Transport.Command.Send -> link.send(command.command, command.hasResponse)
            is ReaderV2Transport.Command.Encrypt -> link.setEncryption(command.encryption)
            is ReaderV2Transport.Command.WakeUp -> link.wakeUp(command.chain)
            is ReaderV2Transport.Command.Disconnect -> link.close()
        }
    }
}

/**
 * Works like the V2 transport but builds V3 command readers and publishes V3 states.
 */
internal class ReaderV3TransportImpl(private val loop: EventsLoop = EventsLoop.transport) : ReaderV3Transport {
    override val state = MutableState.create<ReaderV3Transport.State>(ReaderV3Transport.State.Disconnected)

    private val link = BleReaderLink(loop, "ReaderV3Transport", { com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommandReaderV3(it) }, object : BleLinkEvents {
        override fun disconnected() { state.update { ReaderV3Transport.State.Disconnected } }
        override fun connected() { state.update { ReaderV3Transport.State.ConnectedToRx } }
        override fun received(command: CroneCommand?, response: CroneCommand) { state.update { ReaderV3Transport.State.Received(command, response.fixReaderResponse()) } }
        override fun timeout(command: CroneCommand) { state.update { ReaderV3Transport.State.Timeout(command) } }
        override fun notSent(command: CroneCommand) { state.update { ReaderV3Transport.State.NotSent(command) } }
    })

    override fun command(command: ReaderV3Transport.Command) = loop.post {
        when (command) {
            is ReaderV3Transport.Command.Connect -> link.connect(command.name, command.peripheral)
            is ReaderV3Transport.Command.Send -> link.send(command.command, command.hasResponse)
            is ReaderV3Transport.Command.Encrypt -> link.setEncryption(command.encryption)
            is ReaderV3Transport.Command.WakeUp -> link.wakeUp(command.chain)
            is ReaderV3Transport.Command.Disconnect -> link.close()
        }
    }
}
