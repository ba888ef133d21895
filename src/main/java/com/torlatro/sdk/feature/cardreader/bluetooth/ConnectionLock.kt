/*
 * Lets a caller wait until a connection to one address may proceed, then release it with unlock().
 * create builds the implementation and observes state changes on Bluetooth.eventsLoop unless
 * another loop is given.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.commons.thread.EventsLoop
import java.io.IOException
import java.util.concurrent.TimeUnit

internal interface ConnectionLock {
    @Throws(IOException::class)
    fun lock(tag: String, timeout: Long, timeUnit: TimeUnit): Boolean
    fun unlock()

    companion object {
        fun create(
            address: String,
            bluetooth: BluetoothController,
            eventsLoop: EventsLoop = Bluetooth.eventsLoop
        ): ConnectionLock = ConnectionLockImpl(address, bluetooth, eventsLoop)
    }
}
