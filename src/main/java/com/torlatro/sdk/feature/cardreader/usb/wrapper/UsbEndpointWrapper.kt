package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbEndpoint
import com.torlatro.sdk.feature.cardreader.usb.DataDirection

/**
 * An endpoint of a USB interface: which way its data goes and how large one packet may be.
 */
internal interface UsbEndpointWrapper {
    val direction: DataDirection
    val maxPacketSize: Int
}

internal class UsbEndpointWrapperImpl(val endpoint: UsbEndpoint) : UsbEndpointWrapper {
    override val direction: DataDirection
        get() = when (endpoint.direction) {
            UsbConstants.USB_DIR_IN -> DataDirection.IN
            UsbConstants.USB_DIR_OUT -> DataDirection.OUT
            else -> DataDirection.UNKNOWN
        }
    override val maxPacketSize: Int
        get() = endpoint.maxPacketSize
}
