/*
 * Defines the dock variant of the reader transport, with a factory that builds one transport per
 * USB device. The factory wraps a generic transport that is tagged as dock, given the IO
 * dispatcher, and reads and writes through the shared USB manager.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportImpl
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

import kotlinx.coroutines.Dispatchers

internal interface DockReaderTransport : ReaderTransport {

    fun interface Factory {
        fun create(usbDevice: UsbDevice): DockReaderTransport
    }

    class FactoryImpl(private val usbManager: UsbManager) : Factory {
        override fun create(usbDevice: UsbDevice): DockReaderTransport {
            // The read and write lambdas capture usbDevice, so each transport exchanges data only
            // with the device it was created for.
            return DockReaderTransportImpl(
                usbDevice,
                readerTransport = ReaderTransportImpl(
                    ioDispatcher = Dispatchers.IO,
                    type = TransportType.Dock,
                    readData = { usbManager.read(usbDevice) },
                    writeData = { usbManager.write(usbDevice, it) },
                )
            )
        }
    }
}
