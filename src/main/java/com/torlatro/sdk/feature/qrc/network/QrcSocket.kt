/*
 * Declares the contract for one payment session's socket as a state container driven by actions.
 * Callers post Start, Send and Stop, the socket listener posts the Internal actions, and incoming
 * events are modelled as EventIn. The states that hold a WebSocket share HasSocket, so code that
 * needs the socket can match on HasSocket instead of on each state.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.commons.state.State as StateContainer
import okhttp3.WebSocket

/**
 * The web socket that reports the progress of one payment session.
 */
interface QrcSocket {

    /**
     * Aliased on import so it does not clash with the nested State type.
     */
    val state: StateContainer<State>

    fun action(action: Action)

    sealed class State(private val name: String) {
        object Initial : State("Initial")

        /**
         * The states that hold an open (or opening) socket.
         */
        sealed class HasSocket(val socket: WebSocket, name: String) : State(name)
        class Opening(socket: WebSocket) : HasSocket(socket, "Opening")
        class Ready(socket: WebSocket) : HasSocket(socket, "Ready")
        // An incoming event is held together with its socket, so the socket stays reachable while
        // the event is handled.
        class Event(val event: EventIn, socket: WebSocket) : HasSocket(socket, "Event($event)")
        object Closed : State("Closed")

        override fun toString(): String = name
    }

    sealed class Action(private val name: String) {
        /**
         * Only "Start" is printed, not the URL.
         */
        class Start(val url: String) : Action("Start")
        object Stop : Action("Stop")
        class Send(val event: EventOut) : Action("Send($event)")

        /**
         * Actions the socket listener posts; callers use the ones above.
         */
        sealed class Internal(name: String) : Action(name) {
            object OnOpened : Internal("OnOpened")
            object OnClosed : Internal("OnClosed")
            class OnMessage(val event: EventIn) : Internal("OnMessage($event)")
            class OnMessageDone(val event: EventIn) : Internal("OnMessageDone($event)")
        }

        override fun toString(): String = name
    }

    sealed class EventOut(private val name: String) {
        /**
         * toString leaves out the session UUID; Subscribed and Completed likewise leave out their
         * payloads.
         */
        class Subscribe(val qrcSessionUuid: String) : EventOut("Subscribe")

        override fun toString(): String = name
    }

    sealed class EventIn(private val name: String) {
        class Subscribed(val qrcSessionUuid: String) : EventIn("Subscribed")
        object Scanned : EventIn("Scanned")
        object Processed : EventIn("Processed")
        class Completed(val ack: String) : EventIn("Completed")
        /**
         * Its name includes the wire name of the type, for example "Error(timeout)".
         */
        class Error(val type: ErrorType) : EventIn("Error($type)") {
            /**
             * The error as text, for analytics.
             */
            val message: String get() = type.toString()
        }

        override fun toString(): String = name
    }

    /**
     * The kinds of error the backend reports on the socket; toString gives the wire name.
     */
    sealed class ErrorType(private val value: String) {
        object Unknown : ErrorType("unknown")
        object CaptureIssue : ErrorType("captureIssue")
        object IllegalState : ErrorType("illegalState")
        object FailedToHandle : ErrorType("failedToHandle")
        object Timeout : ErrorType("timeout")
        object Cancelled : ErrorType("cancelled")
        object Failed : ErrorType("failed")

        override fun toString(): String = value
    }

    /**
     * Empty, so that extension functions such as factories can be declared on QrcSocket.Companion.
     */
    companion object
}
