/*
 * Calls the link's reduce function directly with a state and an action and checks the state it
 * returns, without running the loop, the pinpad manager or a socket. Request, Response, Ready,
 * Disconnect and Connected actions are fed in from the Ready, Sent, Received and Connecting
 * states. A response is matched to a request by sequence number. Sequence 0 stands for unsolicited
 * events, which come out as Received with no command attached.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.ReaderTouchV1Transport.State
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.ReaderTouchV1TransportImpl.Action
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The pinpad link's state machine moves as its reducers say: a command waits for the response with
 * its own sequence, an unsolicited event is taken on its own, and a disconnect asked for while the
 * pinpad opens drops the socket it opens.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderTouchV1TransportTest {

    /**
     * A proxy whose every method throws, so a reducer that touched the manager or the socket would
     * fail the test.
     */
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> error("not used") } as T

    /**
     * Drops posted and scheduled blocks; nothing here goes through the loop.
     */
    private val idleLoop = object : EventsLoop {
        override fun post(block: () -> Unit) {}
        override fun schedule(tag: String, delay: Long, unit: TimeUnit, block: () -> Unit) {}
        override fun cancel(tag: String) {}
    }

    private val transport = ReaderTouchV1TransportImpl(idleLoop, unused<PinpadManagerWrapper>())
    private val socket = unused<PinpadSocket>()

    /**
     * Frames differ only in sequence; every one uses the same command code.
     */
    private fun command(sequence: Int): CroneCommand = CommandBuilder(sequence.toShort(), 0x0101).build()

    @Test
    fun commandWaitsForTheResponseWithItsSequence() {
        val request = command(5)
        val sent = transport.reduce(State.Ready(socket), Action.Request(request, true, 3))
        assertTrue(sent is State.Sent)

        // Sequence 6 does not answer request 5, so the very same Sent instance comes back.
        assertSame(sent, transport.reduce(sent, Action.Response(command(6))))

        val received = transport.reduce(sent, Action.Response(command(5))) as State.Received
        assertSame(request, received.command)
        // Acknowledging the response returns the link to Ready.
        assertTrue(transport.reduce(received, Action.Ready(received.response)) is State.Ready)
    }

    @Test
    fun eventAfterACommandWithNoReplyIsReceivedOnItsOwn() {
        // The request's flag is false here, and the sequence-0 response that follows is not tied
        // to it.
        val sent = transport.reduce(State.Ready(socket), Action.Request(command(5), false, 0))

        val received = transport.reduce(sent, Action.Response(command(0)))

        assertNull((received as State.Received).command)
    }

    @Test
    fun eventWithNoCommandWaitingIsReceivedOnItsOwn() {
        val received = transport.reduce(State.Ready(socket), Action.Response(command(0)))

        assertNull((received as State.Received).command)
    }

    @Test
    fun disconnectWhileOpeningDropsTheOpenedSocket() {
        // A disconnect during opening only sets needToDisconnect; the socket that opens afterwards
        // is dropped.
        val connecting = transport.reduce(State.Connecting(false), Action.Disconnect)
        assertTrue((connecting as State.Connecting).needToDisconnect)

        assertTrue(transport.reduce(connecting, Action.Connected(socket)) is State.DroppingConnection)
    }
}
