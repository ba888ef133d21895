/*
 * Adapts an Android BluetoothDevice to the Device interface for addressing, naming and sockets.
 */
package com.obdatra.sdk.core.internal.model

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

import com.obdatra.sdk.core.internal.bluetooth.Device

import java.io.IOException
import java.util.UUID

@SuppressLint("MissingPermission")
data class BondedDevice(
    private val bluetoothDevice: BluetoothDevice
) : Device {
    override val address: String get() = bluetoothDevice.address
    /**
     * Falls back to "Unknown" when the platform reports no name.
     */
    override val name: String get() = bluetoothDevice.name ?: "Unknown"

    @Throws(IOException::class)
    override fun createSocket(uuid: UUID): BluetoothSocket {
        // Only creates the RFCOMM socket; the caller must connect it.
        return bluetoothDevice.createRfcommSocketToServiceRecord(uuid)
    }
}
