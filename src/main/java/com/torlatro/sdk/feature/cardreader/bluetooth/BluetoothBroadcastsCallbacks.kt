/*
 * Receives adapter, bond, link, discovery and service events from BluetoothBroadcastsReceiverImpl.
 * Bond and link states arrive as raw integers from the system intents or the LINK_STATE codes.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothDevice

internal interface BluetoothBroadcastsCallbacks {
    fun onBluetoothTurningOn()
    fun onBluetoothTurningOff()
    fun onBondStateChanged(address: String, state: Int)
    fun onLinkStateChanged(address: String, state: Int)
    fun onScanFinished()
    fun onDeviceFound(device: BluetoothDevice, name: String?, rssi: Short?)
    fun onServicesDiscovered(address: String)
}
