package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbRequest
import java.nio.ByteBuffer

/**
 * An open connection to a USB device: claims and releases interfaces, reads and writes bulk data.
 */
internal interface UsbDeviceConnectionWrapper {
    fun claimInterface(usbInterface: UsbInterfaceWrapper): Boolean
    fun releaseInterface(usbInterface: UsbInterfaceWrapper): Boolean

    /**
     * Waits for the next packet on [endpoint]; null when the connection can no longer read.
     */
    fun readWithUsbRequest(endpoint: UsbEndpointWrapper): ByteArray?

    /**
     * Returns the number of bytes written, negative on failure.
     */
    fun bulkTransfer(endpoint: UsbEndpointWrapper, buffer: ByteArray, timeout: Int): Int
    fun close()
}

internal class UsbDeviceConnectionWrapperImpl(private val connection: UsbDeviceConnection) : UsbDeviceConnectionWrapper {

    override fun claimInterface(usbInterface: UsbInterfaceWrapper) =
        connection.claimInterface((usbInterface as UsbInterfaceWrapperImpl).usbInterface, true)

    override fun releaseInterface(usbInterface: UsbInterfaceWrapper) =
        connection.releaseInterface((usbInterface as UsbInterfaceWrapperImpl).usbInterface)

    override fun readWithUsbRequest(endpoint: UsbEndpointWrapper): ByteArray? {
        val request = UsbRequest()
        try {
            if (!request.initialize(connection, (endpoint as UsbEndpointWrapperImpl).endpoint)) return null
            val buffer = ByteBuffer.allocate(endpoint.maxPacketSize)
            if (!request.queue(buffer)) return null
            connection.requestWait() ?: return null
            return ByteArray(buffer.position()).also { buffer.flip(); buffer.get(it) }
        } finally {
            request.close()
        }
    }

    override fun bulkTransfer(endpoint: UsbEndpointWrapper, buffer: ByteArray, timeout: Int) =
        connection.bulkTransfer((endpoint as UsbEndpointWrapperImpl).endpoint, buffer, buffer.size, timeout)

    override fun close() = connection.close()
}
