package com.torlatro.sdk.feature.qrc.network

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
