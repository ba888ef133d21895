/*
 * Creates scanners from settings and receives found devices with their RSSI, plus notices that the
 * scan has stopped.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothDevice

internal interface BluetoothScannerHelper {
    fun newScanner(settings: ScannerSettings): BluetoothScanner
    fun onDeviceFound(device: BluetoothDevice, rssi: Short)
    fun onScanStopped()
}
