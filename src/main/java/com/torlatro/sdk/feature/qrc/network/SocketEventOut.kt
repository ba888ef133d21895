package com.torlatro.sdk.feature.qrc.network

/**
 * Outgoing socket messages: a subscription to one QRC session, or a pong reply.
 */
sealed class SocketEventOut {
    class Subscribe(val qrcSessionUuid: String): SocketEventOut()
    object Pong: SocketEventOut()
}
