/*
 * Passes each request straight to the given Protocol. Any ProtocolException or IOException from
 * that call reaches the caller unchanged.
 */
package com.landavik.digitax.core.api.digitax.client

import com.landavik.digitax.core.TaximeterConnection
import java.io.IOException

@Suppress("unused")
class TaximeterRequester(private val connection: TaximeterConnection, private val protocol: Protocol) {

    // Sends the request once; no reconnect is attempted
    @Throws(ProtocolException::class, IOException::class)
    suspend fun sendRequestWithReconnect(request: Request) {
        return protocol.send(request)
    }

    companion object {
        private const val TAG = "TaximeterRequester"

        const val MAX_CONNECTION_FAILURE_RECONNECT_TRIES = 1
        private const val RECONNECTION_DELAY_MS = 1000L
    }
}
