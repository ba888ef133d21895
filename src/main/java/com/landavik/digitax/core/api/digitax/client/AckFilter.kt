package com.landavik.digitax.core.api.digitax.client

import kotlinx.coroutines.runBlocking

// Consumes ACK (0x06) and NAK (0x15) bytes; any other byte is passed through
internal class AckFilter(private val impl: ProtocolImpl) : (Byte) -> Boolean {
    /**
     * Returns true only for bytes to keep; blocks the calling thread while the ACK/NAK handlers
     * run.
     */
    override fun invoke(code: Byte): Boolean = runBlocking {
        when (code) {
            6.toByte() -> impl.ackReceived()
            21.toByte() -> impl.nakReceived()
            else -> return@runBlocking true
        }
        return@runBlocking false
    }
}
