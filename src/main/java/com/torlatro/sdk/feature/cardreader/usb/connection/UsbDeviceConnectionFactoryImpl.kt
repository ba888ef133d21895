/*
 * Builds connections that run their coroutines on the dispatcher injected here, passing the
 * connection wrapper and endpoints through unchanged.
 */
package com.torlatro.sdk.feature.cardreader.usb.connection

import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceConnectionWrapper
import kotlinx.coroutines.CoroutineDispatcher

internal class UsbDeviceConnectionFactoryImpl(private val ioDispatcher: CoroutineDispatcher) : UsbDeviceConnectionFactory {
    /**
     * Each call returns a new connection object bound to the same dispatcher.
     */
    override fun create(device: UsbDevice, connectionWrapper: UsbDeviceConnectionWrapper, defaultEndpoints: ReadWriteEndpoints): UsbDeviceConnection =
        DefaultUsbDeviceConnection(ioDispatcher, connectionWrapper, defaultEndpoints)
}
