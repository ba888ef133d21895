/*
 * Gives access to a USB interface's endpoints. The Impl wraps Android's UsbInterface and builds a
 * new list of endpoint wrappers on each read, in index order.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.hardware.usb.UsbInterface

/**
 * An interface of a USB device with its endpoints.
 */
internal interface UsbInterfaceWrapper {
    val endpoints: List<UsbEndpointWrapper>
}

internal class UsbInterfaceWrapperImpl(val usbInterface: UsbInterface) : UsbInterfaceWrapper {
    override val endpoints: List<UsbEndpointWrapper>
        get() = (0 until usbInterface.endpointCount).map { UsbEndpointWrapperImpl(usbInterface.getEndpoint(it)) }
}
