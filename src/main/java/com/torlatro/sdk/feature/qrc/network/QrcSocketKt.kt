/*
 * Builds a production socket over an OkHttpClient and maps between public and wire event types.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Every opened socket gets its own client derived from the shared one. A TraceInterceptor carrying
 * id is added to it.
 */
fun QrcSocket.Companion.create(
    id: UUID,
    okHttpClient: OkHttpClient,
    eventsLoop: EventsLoop,
    log: Log,
): QrcSocket = QrcSocketImpl({ url, listener ->
    okHttpClient.newBuilder()
        .addInterceptor(TraceInterceptor(id))
        .build()
        .newWebSocket(Request.Builder().url(url).build(), listener)
}, eventsLoop, log)

internal fun QrcSocket.EventOut.toInternalEventOut() = when (this) {
    is QrcSocket.EventOut.Subscribe -> SocketEventOut.Subscribe(qrcSessionUuid)
}

/**
 * Ping has no public form and maps to null, so callers answer pings themselves.
 */
internal fun SocketEventIn.toPublicEventIn() = when (this) {
    is SocketEventIn.Subscribed -> QrcSocket.EventIn.Subscribed(qrcSessionUuid)
    SocketEventIn.Scanned -> QrcSocket.EventIn.Scanned
    SocketEventIn.Processed -> QrcSocket.EventIn.Processed
    is SocketEventIn.Completed -> QrcSocket.EventIn.Completed(ack)
    is SocketEventIn.Error -> QrcSocket.EventIn.Error(type)
    SocketEventIn.Ping -> null
}

/**
 * Takes the state and socket factories directly, so the caller controls both.
 */
@Suppress("TestFunctionName")
internal fun QrcSocket.Companion.create(
    stateFactory: (((QrcSocket.State, QrcSocket.State) -> Unit)?) -> MutableState<QrcSocket.State>,
    factory: (String, WebSocketListener) -> WebSocket,
    eventsLoop: EventsLoop,
    log: Log,
): QrcSocket = QrcSocketImpl(factory, eventsLoop, log, stateFactory)
