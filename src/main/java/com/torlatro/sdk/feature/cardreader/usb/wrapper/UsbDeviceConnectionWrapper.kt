package com.torlatro.sdk.feature.cardreader.usb.wrapper

/**
 * An open connection to a USB device.
 */
internal interface UsbDeviceConnectionWrapper {
    fun claimInterface(usbInterface: UsbInterfaceWrapper): Boolean
    fun releaseInterface(usbInterface: UsbInterfaceWrapper): Boolean

    /**
     * Waits for one packet from [endpoint]; null when the request fails.
     */
    fun readWithUsbRequest(endpoint: UsbEndpointWrapper): ByteArray?

    /**
     * Returns the number of bytes written, or a negative number on failure.
     */
    fun bulkTransfer(endpoint: UsbEndpointWrapper, buffer: ByteArray, timeout: Int): Int
    fun close()
}
