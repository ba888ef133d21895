package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothClass
import android.util.SparseArray

/**
 * A device a scan saw: its address, advertised name and signal, the manufacturer data of its
 * advertisement (by manufacturer id) and, for classic devices, its class.
 */
class ScanResult(
    val address: String,
    val name: String?,
    val rssi: Short,
    val manufacturerData: SparseArray<ByteArray?>,
    val bluetoothClass: BluetoothClass?,
)
