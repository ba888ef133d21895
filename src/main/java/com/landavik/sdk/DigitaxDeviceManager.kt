/*
 * Bluetooth helpers that sort devices by name prefix or by advertised serial service UUID. They
 * also log an Intent's action and extras for debugging.
 */
package com.landavik.sdk

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.util.Log

import java.util.UUID

private val validDevicePrefix = listOf("SerialADT", "068SerialADT", "iTop")

internal fun BluetoothDevice.isAdapterDevice(): Boolean =
    validDevicePrefix.any { name?.startsWith(it) == true }

/**
 * A null name never matches, because `== true` turns the null-safe result into false. Adapter
 * names also count as taximeters.
 */
internal fun BluetoothDevice.isTaximeterDevice(): Boolean =
    this.isAdapterDevice() || name?.startsWith("DGTX_") == true || name?.startsWith("F4F") == true

private val RFCOMM_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
internal fun BluetoothDevice.isConnectableDevice(): Boolean {
    // Without cached UUIDs the device is treated as not connectable
    return uuids?.any { it.uuid == RFCOMM_UUID } ?: false
}

/**
 * Each extra is appended with a leading tab after the action, so the whole Intent logs as one
 * line.
 */
internal fun Intent.dump() {
    val message = buildString {
        append("Intent: Action -> $action")
        extras?.let { bundle ->
            bundle.keySet().forEach { key ->
                append("\t$key -> ${bundle.get(key)}")
            }
        }
    }

    Log.d("DeviceFinder", message)
}
