/*
 * Abstraction for building a connection from a device, its wrapped connection and chosen
 * endpoints, so callers don't depend on a concrete class.
 */
package com.torlatro.sdk.feature.cardreader.usb.connection

import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceConnectionWrapper

internal interface UsbDeviceConnectionFactory {
    fun create(device: UsbDevice, connectionWrapper: UsbDeviceConnectionWrapper, defaultEndpoints: ReadWriteEndpoints): UsbDeviceConnection
}
