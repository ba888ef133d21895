/*
 * Declares the contract for a classic Bluetooth peripheral, which takes link-state and
 * service-discovery notifications from outside and can bond with a timeout. The companion factory
 * builds a ClassicPeripheralImpl with defaults: the shared Bluetooth events loop, a BondingLock
 * for the same device, controller and loop, and a 30-second discovery timeout.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import android.bluetooth.BluetoothDevice
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController
import com.torlatro.sdk.feature.cardreader.bluetooth.BondResult
import com.torlatro.sdk.feature.cardreader.bluetooth.BondingLock
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.meta.BluetoothInfo
import java.util.concurrent.TimeUnit

internal interface ClassicPeripheral : Peripheral {

    fun onLinkStateChanged(state: Int)

    fun onServicesDiscovered()

    fun bond(timeout: Long, timeUnit: TimeUnit): BondResult

    companion object {
        /**
         * The bondLock default is built from the eventsLoop argument, so passing only a different
         * eventsLoop also changes the loop used by the default lock.
         */
        fun create(
            bluetooth: BluetoothController,
            bluetoothInfo: BluetoothInfo,
            device: BluetoothDevice,
            factory: ServiceFactory,
            eventsLoop: EventsLoop = Bluetooth.eventsLoop,
            bondLock: BondingLock = BondingLock.create(device, bluetooth, eventsLoop),
            discoveryTimeout: Long = 30,
            discoveryTimeoutUnits: TimeUnit = TimeUnit.SECONDS
        ): ClassicPeripheral {
            return ClassicPeripheralImpl(bluetooth, bluetoothInfo, device, factory, bondLock, discoveryTimeout, discoveryTimeoutUnits, eventsLoop)
        }
    }
}
