/*
 * Declares a suspending taximeter client that connects and disconnects, exposes connection state,
 * sends request batches for message data and delivers events through a channel.
 */
package com.landavik.digitax.core.api.digitax.client

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.StateFlow

interface DigitaxTaximeterClient {
    suspend fun connect()
    suspend fun disconnect()

    val connectionState: StateFlow<Boolean>

    @Throws(ProtocolException::class)
    suspend fun queueRequests(requests: List<Request>): List<TaximeterMessageData>

    val taximeterEventChannel: ReceiveChannel<DigitaxTaximeterEvent<TaximeterMessageData>>
}
