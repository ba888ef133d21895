/*
 * Abstracts bonded-device listing, lookup by address and the Bluetooth enabled check.
 */
package com.obdatra.sdk.core.internal.bluetooth

interface DeviceAdapter {
    fun getBondedDevices(): List<Device>
    fun isBluetoothEnabled(): Boolean
    fun getBondedDevice(deviceAddress: String): Device?
}
