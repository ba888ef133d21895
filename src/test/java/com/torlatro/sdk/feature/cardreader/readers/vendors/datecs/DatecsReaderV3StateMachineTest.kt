/*
 * Runs the V3 reader's state machine against a queue-backed loop and a transport that records
 * commands and whose state the test sets. Posted blocks run only when the test drains the queue,
 * so each drain settles one step, and the observer's list then shows every state passed through.
 * The transport navigator hands each call straight to its Bluetooth action and never calls back,
 * so all traffic goes through the scripted transport. The steps must come in this order: observe,
 * connect, link up, set up encryption, then answer the pairing frame with a matching reply.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.bluetooth.Service
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_START_PAIRING
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.DatecsReaderTransportNavigator
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/**
 * A V3 reader on a scripted Bluetooth link: connect, link up, key check, key accepted. Each step
 * must move the state machine as its reducers say and send the frames its mutate says.
 */
@RunWith(RobolectricTestRunner::class)
class DatecsReaderV3StateMachineTest {

    /** Runs posted blocks only when drained, as the reader's loop thread would, one after another. */
    private class QueueLoop : EventsLoop {
        /**
         * First-in, first-out queue of posted blocks.
         */
        val queue = ArrayDeque<() -> Unit>()
        override fun post(block: () -> Unit) = queue.addLast(block)
        /**
         * Scheduled blocks are dropped, so no timeout the reader schedules can fire during the
         * test.
         */
        override fun schedule(tag: String, delay: Long, unit: TimeUnit, block: () -> Unit) = Unit
        override fun cancel(tag: String) = Unit
        /**
         * Loops until the queue is empty, so blocks posted by a running block also run in the same
         * drain.
         */
        fun drain() { while (queue.isNotEmpty()) queue.removeFirst()() }
    }

    private class ScriptedTransport : ReaderV3Transport {
        /**
         * Starts Disconnected; the test moves it with update, and the reader sees each change
         * through the loop.
         */
        override val state = MutableState.create<ReaderV3Transport.State>(ReaderV3Transport.State.Disconnected)
        val commands = mutableListOf<ReaderV3Transport.Command>()
        /**
         * Records every command in order for the assertions to inspect.
         */
        override fun command(command: ReaderV3Transport.Command) { commands += command }
    }

    private val loop = QueueLoop()
    private val transport = ScriptedTransport()
    /**
     * Encryption stub whose encrypt and decrypt leave the output untouched; the test checks only
     * that this same instance is passed along.
     */
    private val encryption = object : ChannelEncryption {
        override val keySize = 16
        override fun encrypt(input: ByteArray, inputOffset: Int, inputSize: Int, out: ByteArray, outOffset: Int) = Unit
        override fun decrypt(input: ByteArray, inputOffset: Int, inputSize: Int, out: ByteArray, outOffset: Int) = Unit
        override val kcv = byteArrayOf(1, 2, 3)
    }

    private val reader = DatecsReaderV3(
        peripheral = object : Peripheral {
            override val address = "00:11:22:33:44:55"
            override val services = emptyList<Service>()
            override fun setOnShutdownCallback(callback: (() -> Unit)?) = Unit
        },
        name = "zalsaVel 123",
        color = ReaderColor.Black,
        userConfigState = object : State<UserConfig> {
            override fun addObserver(observer: StateObserver<UserConfig>) = Unit
            override fun addObserver(observer: StateObserver<UserConfig>, eventsLoop: EventsLoop) = Unit
            override fun removeObserver(observer: StateObserver<UserConfig>) = Unit
        },
        transportNavigator = object : DatecsReaderTransportNavigator {
            override val transportType = MutableStateFlow(TransportType.Bluetooth)
            override val previousActiveTransportType = TransportType.Bluetooth
            // Every navigator call runs only its Bluetooth action; onConnected, onEvent and the
            // other callbacks are never invoked.
            override fun connect(bluetoothAction: () -> Unit, onConnected: () -> Unit, onDisconnected: () -> Unit, onEvent: (CroneCommand) -> Unit, onHigherPriorityTransportFound: () -> Unit, isUpdatingReader: Boolean) = bluetoothAction()
            override fun disconnect(bluetoothAction: () -> Unit, onDisconnected: () -> Unit) = bluetoothAction()
            override fun sendCommand(command: CroneCommand, hasResponse: Boolean, bluetoothAction: () -> Unit, onSuccess: (CroneCommand) -> Unit, onFailure: () -> Unit, onTimeout: () -> Unit) = bluetoothAction()
            override fun setEncryption(encryption: ChannelEncryption, bluetoothAction: () -> Unit) = bluetoothAction()
        },
        loop = loop,
        bluetoothTransport = transport,
        initialState = DatecsReader.State.Initial,
    )

    /**
     * Every state the observer receives, in order of delivery.
     */
    private val seen = mutableListOf<ReaderState>()

    @Test
    fun connectsVerifiesTheKeyAndTurnsEncryptionOn() {
        // The observer runs through the loop, so states appear only after a drain; Initial is the
        // first one recorded.
        reader.state.addObserver({ seen += it }, loop)
        loop.drain()

        reader.command(ManagerReaderCommand.Connect)
        loop.drain()
        // Attaching delivers the link's Disconnected, which starts the connection.
        assertEquals(listOf(DatecsReader.State.Initial, DatecsReader.State.AttachedToTransport, DatecsReader.State.Connecting), seen)
        // Exactly one transport command so far, and it is a Connect.
        assertTrue(transport.commands.single() is ReaderV3Transport.Command.Connect)

        // The link reaching the receive side moves the reader to Unauthorized.
        transport.state.update { ReaderV3Transport.State.ConnectedToRx }
        loop.drain()
        assertSame(DatecsReader.State.Unauthorized, seen.last())

        // Setting up encryption starts with a key check: the new state holds the given instance,
        // and a start-pairing frame is sent.
        reader.command(DatecsReaderCommand.SetupEncryption(encryption))
        loop.drain()
        val verifyKey = seen.last() as DatecsReader.State.VerifyKey
        assertSame(encryption, verifyKey.encryption)
        val sent = (transport.commands.last() as ReaderV3Transport.Command.Send).command
        assertEquals(COMMAND_START_PAIRING, sent.command)

        // A reply carrying the sent frame's sequence and command code, with no data.
        val reply = CommandBuilder(sent.sequence, COMMAND_START_PAIRING).build()
        // Delivered paired with the sent command, the reply ends in Unknown, and the last
        // transport command turns encryption on with the same instance.
        transport.state.update { ReaderV3Transport.State.Received(sent, reply) }
        loop.drain()
        assertSame(DatecsReader.State.Unknown, seen.last())
        assertSame(encryption, (transport.commands.last() as ReaderV3Transport.Command.Encrypt).encryption)
    }
}
