/*
 * Runs a V1 reader's serial link. Commands and state changes all run on the transport loop. One
 * thread per connection opens the SPP service, publishes Ready, then reads frames in a loop and
 * posts each one to onResponse. Connect only starts from Disconnected. Send needs a state that
 * holds the reader and writer, and a reply with the sent sequence cancels the pending timeout.
 * When reading ends or fails, the thread posts close(). A peripheral without a serial port ends in
 * Invalid instead.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.bluetooth.ReadableCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.WritableCharacteristic
import com.torlatro.sdk.feature.cardreader.readers.manager.transport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommandReaderV1
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.fixReaderResponse
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The link to a V1 reader over the Bluetooth classic serial port ([SPP_UUID]). Frames go out
 * plain; one command at a time waits for its reply, for at most [COMMAND_TIMEOUT_SEC] seconds.
 */
internal class ReaderV1TransportImpl(
    private val address: String,
    private val loop: EventsLoop = EventsLoop.transport,
) : ReaderV1Transport {
    private val logger = Log.DatecsReaderV1Transport.get(address)
    /**
     * One task name per address, so close() and a matching reply can cancel the pending timeout by
     * name.
     */
    private val timeoutTask = "ReaderV1Transport-timeout-$address"

    override val state = MutableState.create<ReaderV1Transport.State>(ReaderV1Transport.State.Disconnected)

    private val current: ReaderV1Transport.State get() = stateValue
    private var stateValue: ReaderV1Transport.State = ReaderV1Transport.State.Disconnected

    private fun set(next: ReaderV1Transport.State) {
        stateValue = next
        state.update { next }
    }

    override fun command(command: ReaderV1Transport.Command) = loop.post {
        when (command) {
            is ReaderV1Transport.Command.Connect -> connect(command.name, command.peripheral)
            is ReaderV1Transport.Command.Send -> send(command)
            is ReaderV1Transport.Command.Disconnect -> close()
        }
    }

    private fun connect(name: String, peripheral: Peripheral) {
        if (current !is ReaderV1Transport.State.Disconnected) return
        val connecting = ReaderV1Transport.State.Connecting(name, peripheral)
        set(connecting)
        MonitoredThreads.thread("ReaderV1Transport-$address") {
            try {
                // Each first() throws NoSuchElementException when the service or a readable or
                // writable characteristic is missing, which leads to Invalid below.
                val service = peripheral.services.first { it.uuid == SPP_UUID }
                val reader = CroneCommandReaderV1(service.characteristics.filterIsInstance<ReadableCharacteristic>().first().newReader())
                val writer = try {
                    service.characteristics.filterIsInstance<WritableCharacteristic>().first().newWriter()
                } catch (e: Exception) {
                    // The reader is already open, so it is closed before the failure is rethrown.
                    reader.close()
                    throw e
                }
                loop.post {
                    // Identity check against this attempt's state. Suppose Disconnect ran while
                    // opening: close() saw Connecting and set Disconnected, so the new streams are
                    // closed here instead of being published.
                    if (current === connecting) {
                        set(ReaderV1Transport.State.Ready(reader, writer))
                    } else {
                        reader.close()
                        writer.close()
                    }
                }
                while (true) {
                    // A null read means the stream ended. The loop stops and the thread posts
                    // close().
                    val response = reader.read()?.fixReaderResponse() ?: break
                    // The reader is passed along so onResponse can drop frames from an older
                    // connection.
                    loop.post { onResponse(reader, response) }
                }
            } catch (e: IOException) {
                // Logged, then falls through to close() below.
                logger.e("Link to $name failed", e)
            } catch (e: NoSuchElementException) {
                logger.e("$name offers no serial port", e)
                loop.post { set(ReaderV1Transport.State.Invalid) }
                // Returns without close(), so Invalid stays the final state.
                return@thread
            }
            loop.post { close() }
        }.start()
    }

    private fun onResponse(reader: CroneCommandReaderV1, response: com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand) {
        val state = current as? TransportStateWithConnection ?: return
        if (state.reader !== reader) return
        val sent = state as? ReaderV1Transport.State.Sent
        // The reply answers the request only if the state is Sent and waits for a response, the
        // reply is no event, and the sequences match. For example, Sent with sequence 5 and a
        // reply with sequence 5 pairs them. An event, or a reply with another sequence, goes out
        // with the response itself in the command slot.
        val request = sent?.command?.takeIf { sent.waitForResponse && !response.isEvent && it.sequence == response.sequence }
        if (request != null) loop.cancel(timeoutTask)
        set(ReaderV1Transport.State.Received(state.reader, state.writer, request ?: response, response))
    }

    private fun send(send: ReaderV1Transport.Command.Send) {
        val state = current as? TransportStateWithConnection ?: return
        try {
            // Sent without a key, as the class says V1 frames go out plain.
            send.command.encrypt(null, 0).write(state.writer)
        } catch (e: IOException) {
            logger.e("Can't send ${send.command}", e)
            // A failed write reports NotSent and schedules no timeout.
            return set(ReaderV1Transport.State.NotSent(state.reader, state.writer, send.command))
        }
        set(ReaderV1Transport.State.Sent(state.reader, state.writer, send.command, send.hasResponse))
        if (send.hasResponse) {
            // After COMMAND_TIMEOUT_SEC_V1 (3 s), this reports Timeout only if the same command
            // instance is still in Sent. A reply or a newer send in between leaves the state
            // alone.
            loop.schedule(timeoutTask, COMMAND_TIMEOUT_SEC_V1, TimeUnit.SECONDS) {
                val now = current
                if (now is ReaderV1Transport.State.Sent && now.command === send.command) {
                    set(ReaderV1Transport.State.Timeout(now.reader, now.writer, now.command))
                }
            }
        }
    }

    private fun close() {
        // Cancelled first so no timeout fires after the link is gone.
        loop.cancel(timeoutTask)
        val state = current
        // Only states holding streams publish Disconnecting and close them. Connecting goes
        // straight to Disconnected, and its streams are closed by the connect thread.
        if (state is TransportStateWithConnection) {
            set(ReaderV1Transport.State.Disconnecting)
            state.reader.close()
            state.writer.close()
        }
        // Invalid is kept so a peripheral without a serial port stays reported as such.
        if (current !is ReaderV1Transport.State.Invalid) set(ReaderV1Transport.State.Disconnected)
    }
}

/**
 * How long a V1 command waits for its reply.
 */
private const val COMMAND_TIMEOUT_SEC_V1 = 3L
