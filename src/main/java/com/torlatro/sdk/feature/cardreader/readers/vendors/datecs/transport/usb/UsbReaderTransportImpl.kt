/*
 * Wraps the transport of a USB-attached Datecs reader. Every ReaderTransport member is forwarded
 * to the wrapped transport through Kotlin delegation, and closing also releases the USB device.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.Send
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.SendWithoutResponse
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

internal class UsbReaderTransportImpl(
    private val usbManager: UsbManager,
    private val usbDevice: UsbDevice,
    private val readerTransport: ReaderTransport,
) : UsbReaderTransport, ReaderTransport by readerTransport {

    override suspend fun close() {
        // The transport is closed first, while the manager still holds the USB device. The device
        // is released only after that.
        readerTransport.close()
        usbManager.close(usbDevice)
    }

    /**
     * Uses the wrapped transport's text so that logs show the same text for both.
     */
    override fun toString() = readerTransport.toString()
}
