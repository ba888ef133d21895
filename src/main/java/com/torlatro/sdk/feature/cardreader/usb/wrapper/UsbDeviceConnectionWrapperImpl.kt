/*
 * Implements the connection wrapper on top of Android's UsbDeviceConnection. Each interface and
 * endpoint wrapper is cast back to its Impl class to reach the Android object, so a wrapper of any
 * other class fails the cast.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbRequest
import java.nio.ByteBuffer

internal class UsbDeviceConnectionWrapperImpl(
    private val connection: UsbDeviceConnection
) : UsbDeviceConnectionWrapper {

    /**
     * Passing true detaches a kernel driver that holds the interface.
     */
    override fun claimInterface(usbInterface: UsbInterfaceWrapper): Boolean =
        connection.claimInterface((usbInterface as UsbInterfaceWrapperImpl).usbInterface, true)

    override fun releaseInterface(usbInterface: UsbInterfaceWrapper): Boolean =
        connection.releaseInterface((usbInterface as UsbInterfaceWrapperImpl).usbInterface)

    override fun readWithUsbRequest(endpoint: UsbEndpointWrapper): ByteArray? {
        val usbEndpoint = (endpoint as UsbEndpointWrapperImpl).endpoint
        val request = UsbRequest()
        try {
            if (!request.initialize(connection, usbEndpoint)) return null
            val buffer = ByteBuffer.allocate(usbEndpoint.maxPacketSize)
            if (!request.queue(buffer)) return null
            // Blocks until a queued request on this connection completes; null means the wait
            // failed.
            connection.requestWait() ?: return null
            // The buffer's position shows how many bytes arrived, so only those are kept; for
            // example, 12 bytes from a 64-byte packet buffer.
            return buffer.array().copyOf(buffer.position())
        } finally {
            // Releases the request on every path, including the early null returns.
            request.close()
        }
    }

    override fun bulkTransfer(endpoint: UsbEndpointWrapper, buffer: ByteArray, timeout: Int): Int =
        connection.bulkTransfer((endpoint as UsbEndpointWrapperImpl).endpoint, buffer, buffer.size, timeout)

    override fun close() = connection.close()
}
