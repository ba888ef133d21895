package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

import kotlinx.coroutines.Dispatchers

/**
 * Finds a reader's transport among attached devices, and can wait for a new attachment before
 * trying again.
 */
internal interface ReaderTransportUtil {

    /**
     * Finds the ReaderTransport that matches the provided serial number.
     *
     * Returns null if no attached reader matches.
     */
    suspend fun getTransport(): ReaderTransport?

    /**
     * Suspends until the first USB device attachment is emitted.
     */
    suspend fun waitForUsbDeviceAttachment()

    companion object {
        // A null readerSerialNumber makes matching fall back to a device serial ending in
        // readerName. Each call builds its own repository over the same usbManager.
        fun create(
            usbManager: UsbManager,
            readerName: String,
            readerSerialNumber: String?
        ): ReaderTransportUtil =
            ReaderTransportUtilImpl(
                ioDispatcher = Dispatchers.IO,
                usbManager = usbManager,
                transportRepository = ReaderTransportRepository.create(usbManager),
                readerName = readerName,
                readerSerialNumber = readerSerialNumber
            )
    }
}
