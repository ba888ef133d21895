/*
 * Groups a USB interface with the two endpoints used for reading from it and writing to it.
 */
package com.torlatro.sdk.feature.cardreader.usb.connection

import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbEndpointWrapper
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbInterfaceWrapper

internal class ReadWriteEndpoints(
    val endpointInterface: UsbInterfaceWrapper,
    val read: UsbEndpointWrapper,
    val write: UsbEndpointWrapper
)
