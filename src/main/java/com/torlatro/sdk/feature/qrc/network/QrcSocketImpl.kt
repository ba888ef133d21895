/*
 * Runs one WebSocket connection as a state machine. Every public action and every listener
 * callback is posted to the events loop, so transitions happen one at a time there. actionInternal
 * computes the next state from the current state and the action, logs the change, and then
 * onEffect performs the side effects. Those effects are closing the old socket when a
 * socket-holding state is left, and sending a queued outgoing event only when the next state is
 * Ready. Incoming text is parsed, pings are answered on the spot, and other events pass briefly
 * through the Event state.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal class QrcSocketImpl(
    private val factory: (String, WebSocketListener) -> WebSocket,
    private val eventsLoop: EventsLoop,
    log: Log,
    stateFactory: ((((QrcSocket.State, QrcSocket.State) -> Unit)?) -> MutableState<QrcSocket.State>) = {
        MutableState.create(
            QrcSocket.State.Initial,
            it
        )
    },
) : QrcSocket {
    private val logger = log["QrcSocket"]

    // The state is created with no change callback, so observers must read it through the state
    // object itself.
    override val state = stateFactory(null)

    override fun action(action: QrcSocket.Action) {
        // Posting instead of calling directly keeps user actions in order with listener callbacks,
        // which post to the same loop.
        eventsLoop.post { actionInternal(action) }
    }

    private fun actionInternal(action: QrcSocket.Action) {
        state.update { state ->
            when (action) {
                is QrcSocket.Action.Start -> onStart(state, factory, action.url)
                QrcSocket.Action.Stop -> onStop(state)
                is QrcSocket.Action.Send -> state
                QrcSocket.Action.Internal.OnOpened -> onOpened(state)
                // Any close, closing or failure callback moves to Closed from every state.
                // onEffect then closes the socket if the previous state held one.
                QrcSocket.Action.Internal.OnClosed -> QrcSocket.State.Closed
                is QrcSocket.Action.Internal.OnMessage -> onMessage(state, action.event)
                is QrcSocket.Action.Internal.OnMessageDone -> onMessageDone(state, action.event)
            }.also { nextState ->
                logger.d("State: $state -> $nextState Action: $action")

                onEffect(state, nextState, action)
            }
        }
    }

    private fun onEffect(
        state: QrcSocket.State,
        nextState: QrcSocket.State,
        action: QrcSocket.Action,
    ) {
        // Code 1000 is the normal-closure code of the WebSocket protocol. It fires on any move out
        // of a socket-holding state, including Stop.
        if (state is QrcSocket.State.HasSocket && nextState !is QrcSocket.State.HasSocket) {
            state.socket.close(1000, null)
        }
        val readyState = nextState as? QrcSocket.State.Ready
        val send = action as? QrcSocket.Action.Send
        if (readyState != null && send != null) {
            readyState
                .socket
                .send(send.event.toInternalEventOut().toJSONObject().toString())
        }
    }

    // A late open callback, for example one arriving after Stop, leaves Closed unchanged.
    private fun onOpened(state: QrcSocket.State) = (state as? QrcSocket.State.Opening)
        ?.let { openingState -> QrcSocket.State.Ready(openingState.socket) } ?: state

    // Only Initial starts a connection, so a second Start, or a Start after Closed, never calls
    // the factory again.
    private fun onStart(
        state: QrcSocket.State,
        factory: (String, WebSocketListener) -> WebSocket,
        url: String,
    ) = (state as? QrcSocket.State.Initial)
        ?.let { QrcSocket.State.Opening(factory(url, SocketListener())) } ?: state

    // Stop goes to Closed from any state, even Initial, so that instance can never be started
    // afterwards.
    private fun onStop(state: QrcSocket.State): QrcSocket.State = QrcSocket.State.Closed

    // Messages arriving outside Ready, such as during another Event, are ignored.
    private fun onMessage(state: QrcSocket.State, eventIn: QrcSocket.EventIn) = (state as? QrcSocket.State.Ready)
        ?.let { QrcSocket.State.Event(eventIn, it.socket) } ?: state

    // Returns to Ready only when the finished event is the one currently held
    private fun onMessageDone(state: QrcSocket.State, eventIn: QrcSocket.EventIn) =
        (state as? QrcSocket.State.Event)
            ?.takeIf { event -> event.event === eventIn }
            ?.let { QrcSocket.State.Ready(it.socket) } ?: state

    // Each callback re-posts its work to the events loop, because the WebSocket library calls
    // listeners on its own thread.
    private inner class SocketListener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = eventsLoop.post {
            super.onMessage(webSocket, text)
            logger.d("Socket App -> Backup $text")
            text.toEventIn()
                .also { eventIn ->
                    when (eventIn) {
                        // Pings are answered directly and not forwarded
                        is SocketEventIn.Ping -> {
                            // The pong goes straight onto the socket, and null skips the state
                            // actions below.
                            webSocket.send(SocketEventOut.Pong.toJSONObject().toString())
                            null
                        }
                        else -> eventIn?.toPublicEventIn()
                    }?.let {
                        // Both actions run in the same loop task, so the state moves Ready to
                        // Event to Ready. Observers see the event held only between these two
                        // calls.
                        actionInternal(QrcSocket.Action.Internal.OnMessage(it))
                        actionInternal(QrcSocket.Action.Internal.OnMessageDone(it))
                    }
                }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) = eventsLoop.post {
            super.onOpen(webSocket, response)
            actionInternal(QrcSocket.Action.Internal.OnOpened)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = eventsLoop.post {
            super.onClosed(webSocket, code, reason)
            actionInternal(QrcSocket.Action.Internal.OnClosed)
        }

        // A close started by the other side is answered by leaving the socket-holding state, so
        // onEffect closes the socket.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = eventsLoop.post {
            super.onClosing(webSocket, code, reason)
            actionInternal(QrcSocket.Action.Internal.OnClosed)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = eventsLoop.post {
            super.onFailure(webSocket, t, response)
            actionInternal(QrcSocket.Action.Internal.OnClosed)
        }
    }
}
