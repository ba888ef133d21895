/*
 * Declares the BLE peripheral type; both factories build a BlePeripheralImpl.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothScannerHelper
import com.torlatro.sdk.feature.cardreader.bluetooth.ConnectionLock
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral

internal interface BlePeripheral : Peripheral {

    companion object {
        /**
         * Callbacks run on the shared Bluetooth.eventsLoop. Each GATT connection is built on
         * demand for this device, with the name the peripheral supplies and the requestBigMtu
         * flag.
         */
        fun create(
            context: Context,
            bluetooth: Bluetooth,
            scanner: BluetoothScannerHelper,
            connectionLock: ConnectionLock,
            device: BluetoothDevice,
            requestBigMtu: Boolean,
        ): BlePeripheral = BlePeripheralImpl(
            bluetooth = bluetooth,
            loop = Bluetooth.eventsLoop,
            device = device,
            scanner = scanner,
            connectionLock = connectionLock,
            gattConnectionFactory = {
                GattConnection(
                    name = it,
                    context = context,
                    device = device,
                    connectionLock = connectionLock,
                    requestBigMtu = requestBigMtu,
                )
            },
        )

        /**
         * The caller injects the connection factory and the loop that handles Bluetooth state
         * changes, so no Context is needed.
         */
        internal fun create(
            bluetooth: Bluetooth,
            scanner: BluetoothScannerHelper,
            connectionLock: ConnectionLock,
            device: BluetoothDevice,
            factory: (String) -> GattConnection,
            callbackLoop: EventsLoop,
        ): BlePeripheral = BlePeripheralImpl(
            bluetooth = bluetooth,
            device = device,
            scanner = scanner,
            connectionLock = connectionLock,
            gattConnectionFactory = factory,
            loop = callbackLoop,
        )
    }
}
