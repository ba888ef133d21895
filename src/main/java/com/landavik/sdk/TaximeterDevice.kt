/*
 * Describes a discovered device, built from either a Bluetooth or a USB device, with an address
 * string prefixed by its transport.
 */
package com.landavik.sdk

import android.bluetooth.BluetoothDevice
import android.hardware.usb.UsbDevice

data class TaximeterDevice(
    val name: String?,
    val details: String,
    val address: String,
    val isTaximeter: Boolean,
    val isBound: Boolean,
    val isCable: Boolean = false,
) {
    /**
     * A null Bluetooth address leaves details empty and the address as just the "bt:" prefix.
     */
    constructor(device: BluetoothDevice) : this(
        name = device.name,
        details = device.address ?: "",
        address = "bt:${device.address ?: ""}",
        isTaximeter = device.isTaximeterDevice(),
        isBound = device.bondState == BluetoothDevice.BOND_BONDED,
    )

    /**
     * USB devices are never reported as bound, and their product ID fills both details and
     * address.
     */
    constructor(device: UsbDevice) : this(
        name = device.productName,
        details = device.productId.toString(),
        address = "usb:${device.productId}",
        isTaximeter = device.productId == 0x6001,
        isBound = false,
        isCable = true
    )

    /**
     * False when name is null.
     */
    val isITopDevice: Boolean
        get() = name?.startsWith("iTop") ?: false
}
