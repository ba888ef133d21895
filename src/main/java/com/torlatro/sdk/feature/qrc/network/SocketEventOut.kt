package com.torlatro.sdk.feature.qrc.network

import org.json.JSONObject

/**
 * Outgoing socket messages: a subscription to one QRC session, or a pong reply.
 */
sealed class SocketEventOut {
    class Subscribe(val qrcSessionUuid: String): SocketEventOut()
    object Pong: SocketEventOut()
}

/**
 * One socket message: a JSON object whose "type" names it.
 */
internal fun SocketEventOut.toJSONObject(): JSONObject = when (this) {
    is SocketEventOut.Subscribe -> JSONObject().put("type", "subscribe").put("qrcSessionUuid", qrcSessionUuid)
    SocketEventOut.Pong -> JSONObject().put("type", "pong")
}
