/*
 * Reports whether Bluetooth is on and looks up remote devices by address.
 */
package com.torlatro.sdk.meta

import android.bluetooth.BluetoothDevice

interface BluetoothInfo {
    val isEnabled: Boolean
    fun device(address: String): BluetoothDevice?
}
