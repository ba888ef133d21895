package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import com.torlatro.sdk.feature.cardreader.usb.DataDirection

/**
 * An attached USB device as the USB layer reads it: its ids, product name and interfaces.
 */
internal interface UsbDeviceWrapper {
    val deviceId: Int
    val vendorId: Int
    val productId: Int
    val productName: String
    val interfaces: List<UsbInterfaceWrapper>
}

internal interface UsbInterfaceWrapper {
    val endpoints: List<UsbEndpointWrapper>
}

internal interface UsbEndpointWrapper {
    val direction: DataDirection
    val maxPacketSize: Int
}

internal class UsbDeviceWrapperImpl(val device: UsbDevice) : UsbDeviceWrapper {
    override val deviceId: Int get() = device.deviceId
    override val vendorId: Int get() = device.vendorId
    override val productId: Int get() = device.productId
    override val productName: String get() = device.productName.orEmpty()
    override val interfaces: List<UsbInterfaceWrapper>
        get() = (0 until device.interfaceCount).map { UsbInterfaceWrapperImpl(device.getInterface(it)) }
}

internal class UsbInterfaceWrapperImpl(val usbInterface: UsbInterface) : UsbInterfaceWrapper {
    override val endpoints: List<UsbEndpointWrapper>
        get() = (0 until usbInterface.endpointCount).map { UsbEndpointWrapperImpl(usbInterface.getEndpoint(it)) }
}

internal class UsbEndpointWrapperImpl(val endpoint: UsbEndpoint) : UsbEndpointWrapper {
    override val direction: DataDirection
        get() = when (endpoint.direction) {
            UsbConstants.USB_DIR_IN -> DataDirection.IN
            UsbConstants.USB_DIR_OUT -> DataDirection.OUT
            else -> DataDirection.UNKNOWN
        }
    override val maxPacketSize: Int get() = endpoint.maxPacketSize
}

/**
 * The Android device behind a wrapper.
 */
internal val UsbDeviceWrapper.usbDevice: UsbDevice
    get() = (this as UsbDeviceWrapperImpl).device
