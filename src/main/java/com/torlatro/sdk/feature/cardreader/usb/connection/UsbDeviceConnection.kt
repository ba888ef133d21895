/*
 * Contract for an open USB connection: received bytes arrive on dataChannel, each write reports
 * success asynchronously, and close ends it.
 */
package com.torlatro.sdk.feature.cardreader.usb.connection

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow

internal interface UsbDeviceConnection {
    val connectedState: StateFlow<Boolean>
    val dataChannel: Channel<ByteArray>
    fun write(data: ByteArray): Deferred<Boolean>
    suspend fun close()
}
