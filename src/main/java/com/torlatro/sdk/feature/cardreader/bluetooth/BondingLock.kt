/*
 * Locks bonding for one device. create builds a BondingLockImpl for the device and controller,
 * using the shared Bluetooth events loop unless another loop is given. bond takes a timeout,
 * returns a Boolean and may throw IOException. onBondStateChanged receives raw bond-state
 * integers.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothDevice

import com.torlatro.sdk.commons.thread.EventsLoop

import java.io.IOException
import java.util.concurrent.TimeUnit

internal interface BondingLock {
    companion object {
        fun create(
            device: BluetoothDevice,
            bluetooth: BluetoothController,
            eventsLoop: EventsLoop = Bluetooth.eventsLoop
        ): BondingLock {
            return BondingLockImpl(
                bluetooth,
                eventsLoop,
                device
            )
        }
    }

    /**
     * Perform bonding for specific device
     */
    @Throws(IOException::class)
    fun bond(timeout: Long, timeUnit: TimeUnit): Boolean

    fun onBondStateChanged(state: Int)
}
