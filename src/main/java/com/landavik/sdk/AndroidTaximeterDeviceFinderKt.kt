/*
 * Tells whether a Bluetooth device's name marks it as a taximeter.
 */
@file:JvmName("AndroidTaximeterDeviceFinderKt")

package com.landavik.sdk

import android.bluetooth.BluetoothDevice

/**
 * A device with no name counts as not a taximeter.
 */
fun BluetoothDevice.isTaximeterDevice() =
    name?.startsWith("SerialADT") == true || name?.startsWith("068SerialADT") == true
