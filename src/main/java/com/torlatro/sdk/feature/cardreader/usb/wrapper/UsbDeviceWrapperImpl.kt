/*
 * Adapts Android's UsbDevice to the wrapper by reading each value from the device on every access,
 * with nothing cached.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.hardware.usb.UsbDevice

internal class UsbDeviceWrapperImpl(val device: UsbDevice) : UsbDeviceWrapper {
    override val deviceId: Int
        get() = device.deviceId
    override val vendorId: Int
        get() = device.vendorId
    override val productId: Int
        get() = device.productId
    /**
     * A device may report no product name; that becomes an empty string.
     */
    override val productName: String
        get() = device.productName.orEmpty()
    override val interfaces: List<UsbInterfaceWrapper>
        get() = (0 until device.interfaceCount).map { UsbInterfaceWrapperImpl(device.getInterface(it)) }
}
