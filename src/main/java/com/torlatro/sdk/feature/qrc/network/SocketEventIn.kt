package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.feature.qrc.util.getStringOrNull
import org.json.JSONObject

internal sealed class SocketEventIn {
    class Subscribed(val qrcSessionUuid: String) : SocketEventIn()
    object Scanned : SocketEventIn()
    object Processed : SocketEventIn()
    class Completed(val ack: String) : SocketEventIn()
    class Error(val type: QrcSocket.ErrorType, val message: String? = null) : SocketEventIn()
    /**
     * Answered with a Pong by the listener and never passed on.
     */
    object Ping : SocketEventIn()
}

private val errorTypes = listOf(
    QrcSocket.ErrorType.CaptureIssue,
    QrcSocket.ErrorType.IllegalState,
    QrcSocket.ErrorType.FailedToHandle,
    QrcSocket.ErrorType.Timeout,
    QrcSocket.ErrorType.Cancelled,
    QrcSocket.ErrorType.Failed,
)

/**
 * Reads one socket message, a JSON object whose "type" names the event. Text that is not JSON, or
 * a type this side does not know, gives null; an unknown error type gives ErrorType.Unknown.
 */
internal fun String.toEventIn(): SocketEventIn? = runCatching { JSONObject(this) }.getOrNull()?.run {
    when (optString("type")) {
        "subscribed" -> getStringOrNull("qrcSessionUuid")?.let { SocketEventIn.Subscribed(it) }
        "scanned" -> SocketEventIn.Scanned
        "processed" -> SocketEventIn.Processed
        "completed" -> getStringOrNull("ack")?.let { SocketEventIn.Completed(it) }
        "error" -> SocketEventIn.Error(
            getStringOrNull("error").let { error -> errorTypes.firstOrNull { it.toString() == error } ?: QrcSocket.ErrorType.Unknown },
            getStringOrNull("message"),
        )
        "ping" -> SocketEventIn.Ping
        else -> null
    }
}
