/*
 * Runs one pinpad socket connection as a state machine. Caller commands, reader-thread data and
 * timers become Action objects that are posted to the events loop. On the loop, each action is
 * folded into the current State by the pure reduce functions while eventsGuard is held. The state
 * holder is created with mutate, which receives the old and new state and carries out the effects:
 * starting the reader thread, writing commands, scheduling or cancelling the response timeout,
 * closing sockets and posting follow-up actions. A Request is accepted only in Ready, or in an
 * event-only Received, so at most one command awaits its reply.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.manager.transport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.fixReaderResponse
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.ReaderTouchV1Transport.Command
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.ReaderTouchV1Transport.State
import java.io.IOException
import java.util.concurrent.TimeUnit

internal class ReaderTouchV1TransportImpl constructor(
    private val loop: EventsLoop = EventsLoop.transport,
    private val manager: PinpadManagerWrapper
) : ReaderTouchV1Transport {
    /**
     * Lock shared by action and post, so reducing and enqueueing never interleave across the
     * reader thread, timers and callers.
     */
    private val eventsGuard = Any()
    private val logger = Log.datecsReaderTouchV1Transport

    /**
     * Starts Disconnected, and mutate is passed in to handle each old-to-new transition.
     */
    private val _state: MutableState<State> = MutableState.create(State.Disconnected, ::mutate)

    /**
     * Returns the Boolean from update; doReadData treats false as the machine refusing the
     * Connected action.
     */
    private fun action(action: Action) = synchronized(eventsGuard) {
        _state.update { val state = it; reduce(state, action).also { logger.d("State: $state -> $it Action: $action") } }
    }

    private fun doReadData() {
        logger.d("Starting reader thread")
        // Waits up to 30 seconds; a null socket skips reading and falls through to posting
        // Disconnected.
        manager.openPinpad(30, TimeUnit.SECONDS)?.let {
            // Applied directly rather than posted, so this thread learns at once whether the
            // socket was taken; if refused, no state owns it, so it is closed here.
            if (!action(Action.Connected(it))) {
                try {
                    it.close()
                } catch (e: IOException) {
                }
                return
            }
            try {
                // Reads until the socket fails or yields no more commands
                generateSequence { it.read() }.map(CroneCommand::fixReaderResponse).map { Action.Response(it) }.forEach(::post)
            } catch (e: IOException) {
                logger.e("Error reading data", e)
            }
        } ?: run {
            logger.d("Could not open pinpad")
        }
        // Reached on every exit path; Disconnected reduces to State.Disconnected from any state,
        // and mutate then closes the socket the previous state held.
        post(Action.Disconnected)
        logger.d("Reader thread stopped")
    }

    private fun mutate(old: State, state: State) {
        when (state) {
            is State.Connecting -> when (old) {
                is State.Connecting -> if (old.needToDisconnect == state.needToDisconnect)
                    // A repeated Connecting with the same flag is treated as a duplicate
                    // transition.
                    throw AssertionError("The state transition is not allowed")

                else ->
                    MonitoredThreads.thread("touchV1-${hashCode()}-worker") {
                        doReadData()
                    }.start()
            }

            is State.Disconnecting, is State.Disconnected -> if (old is TouchTransportStateWithConnection) {
                try {
                    old.socket.close()
                } catch (e: IOException) {
                    logger.e("Can't close connection", e)
                }
            }
            is State.Sent -> if (old is State.Ready || (old is State.Received && old.command == null)) {
                // Writes only for a fresh request from Ready or an event-only Received; a Sent
                // produced by ListenFor comes from a Received with a pending command, so nothing
                // is resent.
                logger.d("App -> Reader ${state.command}")
                try {
                    state.command.write(state.socket)
                    if (state.waitForResponse) {
                        if (state.timeout > 0) {
                            // ListenFor uses timeout 0, so the timer from the original send keeps
                            // running, and Timeout matches that same command object.
                            loop.schedule("TouchReaderV1TransportConnectionTimeout", state.timeout, TimeUnit.SECONDS) { post(Action.Timeout(state.command)) }
                        }
                    } else {
                        // No reply expected: Ready with the same command object moves Sent
                        // straight back to Ready.
                        post(Action.Ready(state.command))
                    }
                } catch (e: IOException) {
                    logger.e("Error sending data", e)
                    // RequestFail reduces Sent to NotSent, which this method then settles with
                    // Ready(null).
                    post(Action.RequestFail)
                }
            }
            is State.Received -> {
                // No pending command means the response is an event; Ready(response) carries the
                // same object, so Received returns to Ready.
                if (state.command == null) {
                    post(Action.Ready(state.response))
                } else if (state.command.sequence == state.response.sequence) {
                    // A matching sequence completes the exchange, so the pending timeout is
                    // cancelled by its shared name.
                    loop.cancel("TouchReaderV1TransportConnectionTimeout")
                    post(Action.Ready(state.response))
                } else {
                    // An event arrived while a reply is pending. Example: command with sequence 5
                    // receives an event with sequence 9, giving Received, and ListenFor then
                    // yields Sent(socket, command, true, 0) to keep waiting.
                    post(Action.ListenFor(state.command, state.response))
                }
            }
            is State.DroppingConnection -> post(Action.Disconnect)
            else -> {
                // Both failure outcomes return to Ready; their reduce ignores the command carried
                // by Ready.
                if (state is State.Timeout || state is State.NotSent) {
                    post(Action.Ready(null))
                } else if (old is TouchTransportStateWithConnection && state !is TouchTransportStateWithConnection)
                    // Leaving a socket-holding state for anything but Disconnecting or
                    // Disconnected would drop the socket without closing it.
                    throw AssertionError("Leaked connection. $old -> $state")
            }
        }
    }

    private fun post(action: Action) = synchronized(eventsGuard) {
        // The loop applies actions one at a time, keeping the order in which they were posted.
        loop.post { action(action) }
    }

    private fun State.reduce(connect: Action.Connect): State {
        return when (this) {
            is State.Disconnected -> State.Connecting(false)
            is State.Connecting -> {
                // A pending disconnect is cancelled; the worker already opening the pinpad
                // continues and Connected will then reach Ready.
                if (needToDisconnect) {
                    State.Connecting(false)
                } else {
                    this
                }
            }

            else -> {
                this
            }
        }
    }

    override val state: com.torlatro.sdk.commons.state.State<State>
        get() = _state

    override fun command(command: Command) {
        logger.d("Command: $command")
        // Processing a Send outside Ready throws from reduce on the loop, not here.
        post(
            when (command) {
                is Command.Connect -> Action.Connect
                is Command.Send -> Action.Request(command.command, command.hasResponse, command.timeout)
                is Command.Disconnect -> Action.Disconnect
            }
        )
    }

    /**
     * Inputs to reduce; toString feeds the state log line in action.
     */
    sealed class Action {
        object Connect : Action() {
            override fun toString() = "Connect"
        }

        class Connected(val socket: PinpadSocket) : Action() {
            override fun toString() = "Connected"
        }

        class Request(val command: CroneCommand, val waitForResponse: Boolean, val timeout: Long) : Action() {
            override fun toString() = "Request($command, $waitForResponse, $timeout)"
        }

        class Response(val command: CroneCommand) : Action() {
            override fun toString() = "Response($command)"
        }

        class Timeout(val command: CroneCommand) : Action() {
            override fun toString() = "Timeout($command)"
        }

        object RequestFail : Action() {
            override fun toString() = "RequestFail"
        }

        class ListenFor(val command: CroneCommand, val response: CroneCommand) : Action() {
            override fun toString() = "ListenFor($command, $response)"
        }

        class Ready(val command: CroneCommand?) : Action() {
            override fun toString() = "Ready($command)"
        }

        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }

        object Disconnected : Action() {
            override fun toString() = "Disconnected"
        }

        object NotPaired : Action() {
            override fun toString() = "NotPaired"
        }
    }

    /**
     * Thrown when a reduce overload gets an action it does not accept in the current state.
     */
    class UnexpectedActionForState(state: State, action: Action) : AssertionError("Action $action is not supported in state $state")

    // Pure state transitions; side effects are applied in mutate
    internal fun reduce(current: State, action: Action): State = when (action) {
        is Action.Connect -> current.reduce(action)
        is Action.Connected -> current.reduce(action)
        is Action.Request -> current.reduce(action)
        is Action.Response -> current.reduce(action)
        is Action.ListenFor -> current.reduce(action)
        is Action.Ready -> current.reduce(action)
        is Action.RequestFail -> current.reduce(action)
        is Action.Timeout -> current.reduce(action)
        is Action.Disconnect -> current.reduce(action)
        is Action.Disconnected -> current.reduce(action)
        is Action.NotPaired -> current.reduce(action)
    }

    /**
     * The socket arrived after a disconnect was requested, so DroppingConnection is chosen; mutate
     * then posts Disconnect to close it.
     */
    private fun State.reduce(connected: Action.Connected): State = when (this) {
        is State.Connecting -> when {
            needToDisconnect -> State.DroppingConnection(connected.socket)
            else -> State.Ready(connected.socket)
        }

        else -> this
    }

    private fun State.reduce(request: Action.Request): State = when (this) {
        is State.Ready -> State.Sent(socket, request.command, request.waitForResponse, request.timeout)
        is State.Received ->
            if (command == null && response.isEvent)
                // Allows a new request while an unsolicited event is still held; the
                // Ready(response) posted for that event is then ignored by Sent, because it does
                // not match the new command.
                State.Sent(socket, request.command, request.waitForResponse, request.timeout)
            else
                throw UnexpectedActionForState(this, request)

        is State.Disconnecting, is State.Disconnected -> this
        else -> throw UnexpectedActionForState(this, request)
    }

    /**
     * Responses are dropped once disconnecting; elsewhere the event flag and sequence numbers
     * decide whether the state moves.
     */
    private fun State.reduce(response: Action.Response): State = when (this) {
        is State.Disconnecting, is State.DroppingConnection -> this
        else -> when (this) {
            is TouchTransportStateWithConnection -> {
                logger.d("App <- Reader ${response.command}")
                when (this) {
                    is State.Sent -> if (response.command.isEvent || response.command.sequence == command.sequence) {
                        // The command is kept only when a reply is awaited; otherwise it is null,
                        // and mutate simply returns to Ready.
                        State.Received(socket, if (waitForResponse) command else null, response.command)
                    } else {
                        this
                    }
                    is State.Received -> if (response.command.isEvent) {
                        // Keeps the pending command unless the previous response already answered
                        // it.
                        if (command == null || command.sequence != this.response.sequence) {
                            State.Received(socket, command, response.command)
                        } else {
                            // The previous response matched, so this event stands alone with no
                            // pending command.
                            State.Received(socket, null, response.command)
                        }
                    } else {
                        if (command != null && command.sequence == response.command.sequence) {
                            State.Received(socket, command, response.command)
                        } else {
                            this
                        }
                    }
                    is State.NotSent -> if (response.command.isEvent) {
                        State.Received(socket, null, response.command)
                    } else {
                        if (command.sequence == response.command.sequence) {
                            // A reply to a command whose write failed leads to disconnecting.
                            State.Disconnecting
                        } else {
                            this
                        }
                    }
                    else ->
                        if (response.command.isEvent)
                            when (this) {
                                is State.Ready -> State.Received(this.socket, null, response.command)
                                else -> throw UnexpectedActionForState(this, response)
                            }
                        else this
                }
            }
            else -> throw AssertionError("Received command in unappropriated state")
        }
    }

    /**
     * Matching is by reference, so a Ready left over from an earlier exchange leaves the state
     * unchanged.
     */
    private fun State.reduce(ready: Action.Ready): State = when (this) {
        is State.Timeout -> State.Ready(socket)
        is State.NotSent -> State.Ready(socket)
        is State.Received -> if (ready.command === response)
            State.Ready(socket)
        else
            this

        is State.Sent -> if (ready.command === command)
            if (waitForResponse) {
                // A waiting send may leave Sent only through Response, Timeout or RequestFail.
                throw UnexpectedActionForState(this, ready)
            } else {
                State.Ready(socket)
            }
        else
            this

        is State.Ready, is State.Disconnecting, is State.Disconnected, is State.Invalid -> this
        else -> throw UnexpectedActionForState(this, ready)
    }

    private fun State.reduce(lf: Action.ListenFor): State = when (this) {
        is State.Received -> if (this.response === lf.response)
            // Timeout 0 schedules no new timer; the original timer still applies.
            State.Sent(socket, lf.command, true, 0)
        else this
        is State.Disconnecting, is State.Disconnected, is State.Invalid -> this
        else -> throw UnexpectedActionForState(this, lf)
    }

    private fun State.reduce(fail: Action.RequestFail): State = when (this) {
        is State.Sent -> State.NotSent(socket, command)
        is State.Disconnecting, is State.Disconnected, is State.Invalid -> {
            this
        }
        else -> throw UnexpectedActionForState(this, fail)
    }

    private fun State.reduce(timeout: Action.Timeout): State = when (this) {
        is State.Sent -> if (command === timeout.command)
            State.Timeout(socket, command)
        else this
        else -> this
    }

    private fun State.reduce(disconnected: Action.Disconnected): State = State.Disconnected

    /**
     * Disconnect during Connecting is deferred by setting needToDisconnect, and is handled once
     * Connected arrives.
     */
    private fun State.reduce(disconnect: Action.Disconnect): State = when (this) {
        is State.Disconnecting -> this
        State.Disconnected -> this
        is State.Connecting -> State.Connecting(true)
        else -> State.Disconnecting
    }

    /**
     * Accepted only while connecting; any other state throws.
     */
    private fun State.reduce(paired: Action.NotPaired): State = when (this) {
        is State.Connecting -> State.Invalid
        else -> throw UnexpectedActionForState(this, paired)
    }
}
