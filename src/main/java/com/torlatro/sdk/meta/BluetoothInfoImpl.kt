/*
 * Asks for the default adapter on each call. With no adapter, isEnabled is false and device
 * returns null.
 */
package com.torlatro.sdk.meta

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

class BluetoothInfoImpl : BluetoothInfo {
    override val isEnabled: Boolean
        get() = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true

    override fun device(address: String): BluetoothDevice? = BluetoothAdapter.getDefaultAdapter()?.getRemoteDevice(address)
}
