/*
 * Finds the transport of the configured reader among the attached devices and can wait for a USB
 * attachment. getTransport asks the repository for every transport paired with its reader info and
 * keeps the first one whose serial number matches. waitForUsbDeviceAttachment suspends on the USB
 * manager's attachment flow until that flow emits once.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.first

internal class ReaderTransportUtilImpl(
    private val ioDispatcher: CoroutineDispatcher,
    private val usbManager: UsbManager,
    private val transportRepository: ReaderTransportRepository,
    private val readerName: String,
    private val readerSerialNumber: String?
) : ReaderTransportUtil {

    private val logger = Log.get("ReaderTransportUtil")

    /**
     * If a reader serial number was provided, the device serial number must equal it.
     * Otherwise the device serial number must end with the reader name.
     */
    private fun doesSerialNumberMatch(serialNumber: String?): Boolean =
        serialNumber?.let { deviceSerialNumber ->
            readerSerialNumber?.let { it == deviceSerialNumber }
                ?: deviceSerialNumber.endsWith(readerName)
        } ?: false

    override suspend fun getTransport(): ReaderTransport? {
        val transports =
            transportRepository.getTransports()

        // A null device serial number never matches. With readerSerialNumber "A1", only "A1"
        // matches. With it null and readerName "R", "X-R" matches. The result is null when the
        // list is empty or nothing matches.
        return transports.firstOrNull { doesSerialNumberMatch(it.readerInfo.serialNumber) }?.transport
    }

    override suspend fun waitForUsbDeviceAttachment() {
        // The emitted value is discarded. first() stops collecting after one item and throws if
        // the flow completes without emitting.
        usbManager.deviceAttachments.first()
    }
}
