/*
 * Declares the USB reader transport operations: waiting for a device to be attached, and finding
 * the transport for the configured reader. The factory wires the implementation to the IO
 * dispatcher and the given USB manager.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb

import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import kotlinx.coroutines.Dispatchers

internal interface UsbReaderTransportUtil {
    suspend fun waitForDeviceAttachment()
    suspend fun getUsbTransport(): UsbReaderTransport?

    companion object {
        fun create(
            usbManager: UsbManager,
            readerName: String,
            readerSerialNumber: String?
        ): UsbReaderTransportUtil =
            UsbReaderTransportUtilImpl(
                Dispatchers.IO,
                usbManager,
                UsbReaderTransport.FactoryImpl(usbManager),
                readerName,
                readerSerialNumber
            )
    }
}
