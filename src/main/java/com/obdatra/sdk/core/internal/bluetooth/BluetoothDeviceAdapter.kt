/*
 * Wraps the platform Bluetooth adapter as a DeviceAdapter, turning each bonded device into a
 * BondedDevice and reporting whether Bluetooth is on.
 */
package com.obdatra.sdk.core.internal.bluetooth

import android.bluetooth.BluetoothAdapter
import com.obdatra.sdk.core.internal.model.BondedDevice

class BluetoothDeviceAdapter(private val bluetoothAdapter: BluetoothAdapter) : DeviceAdapter {

    override fun getBondedDevices(): List<BondedDevice> = bluetoothAdapter.bondedDevices.map(::BondedDevice)

    override fun isBluetoothEnabled(): Boolean = bluetoothAdapter.isEnabled

    /**
     * Builds the bonded list again on each call and returns the first device whose address
     * matches, or null if none does.
     */
    override fun getBondedDevice(deviceAddress: String): BondedDevice? =
        getBondedDevices().find { it.address == deviceAddress }
}
