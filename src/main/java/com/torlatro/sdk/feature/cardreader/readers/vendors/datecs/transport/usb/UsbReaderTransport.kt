/*
 * Defines the plain USB variant of the reader transport, with a factory that builds one transport
 * per USB device. It matches the dock factory, except that the generic transport is tagged as USB
 * and the wrapper also receives the USB manager.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportImpl
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

import kotlinx.coroutines.Dispatchers

internal interface UsbReaderTransport : ReaderTransport {

    fun interface Factory {
        fun create(usbDevice: UsbDevice): UsbReaderTransport
    }

    class FactoryImpl(private val usbManager: UsbManager) : Factory {
        override fun create(usbDevice: UsbDevice): UsbReaderTransport {
            // The read and write lambdas close over usbDevice and the shared manager, so this
            // transport reaches only its own device.
            return UsbReaderTransportImpl(
                usbManager,
                usbDevice,
                readerTransport = ReaderTransportImpl(
                    ioDispatcher = Dispatchers.IO,
                    type = TransportType.Usb,
                    readData = { usbManager.read(usbDevice) },
                    writeData = { usbManager.write(usbDevice, it) },
                )
            )
        }
    }
}
