package com.landavik.sdk

import android.bluetooth.BluetoothDevice
import java.util.UUID

val validDevicePrefix: List<String> = listOf(
    "SerialADT",
    "068SerialADT",
    "iTop"
)

private val RFCOMM_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

private fun BluetoothDevice.isTaximeterDevice(): Boolean =
    validDevicePrefix.any {
        // Unnamed devices never match; a name matches when it starts with any listed prefix.
        name?.startsWith(it) == true
    }

private fun BluetoothDevice.isConnectableDevice(): Boolean =
    uuids != null && uuids.any {
        it.uuid == RFCOMM_UUID
    }
