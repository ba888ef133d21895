package com.torlatro.sdk.feature.cardreader.usb.connection

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel

/**
 * Reads arrive on dataChannel, and writes report success through the returned Deferred.
 */
internal interface UsbDeviceConnection {
    val dataChannel: Channel<ByteArray>
    fun write(data: ByteArray): Deferred<Boolean>
    suspend fun close()
}
