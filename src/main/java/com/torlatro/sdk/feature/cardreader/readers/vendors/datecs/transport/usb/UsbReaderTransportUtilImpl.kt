/*
 * Finds one reader's USB transport by probing the attached devices. Each device is opened and
 * asked for its device info, and it is kept only if the returned serial matches; the first match
 * ends the search. Probing runs on the injected dispatcher. A separate call suspends until the
 * next device attachment event.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_DEVICE_INFO
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.Send
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapNotNull

internal class UsbReaderTransportUtilImpl(
    private val ioDispatcher: CoroutineDispatcher,
    private val usbManager: UsbManager,
    private val transportFactory: UsbReaderTransport.Factory,
    private val readerName: String,
    private val readerSerialNumber: String?,
) : UsbReaderTransportUtil {

    private val logger = Log.get("UsbReaderTransportUtil")

    /**
     * Suspends until the attachment flow emits its first value; the attached device itself is
     * discarded.
     */
    override suspend fun waitForDeviceAttachment() {
        usbManager
            .deviceAttachments
            .first()
    }

    // Opens a transport per connected device and keeps the first whose serial matches; the others are closed.
    override suspend fun getUsbTransport(): UsbReaderTransport? =
        usbManager
            .getAttachedDevices()
            .asFlow<UsbDevice>()
            .mapNotNull { device ->
                val transport = transportFactory.create(device)
                try {
                    val serialNumber = getSerialNumber(transport)
                    if (doesSerialNumberMatch(serialNumber)) return@mapNotNull transport
                    else transport.close()
                } catch (e: CancellationException) {
                    transport.close()
                    throw e
                }
                // Non-matching devices yield null, which mapNotNull drops.
                null
            }
            .flowOn(ioDispatcher)
            .firstOrNull()

    /**
     * With a configured serial, an exact match is required. Otherwise the reported serial must end
     * with the reader name; for example, name X1 accepts serial ABCX1. A null serial never
     * matches.
     */
    internal fun doesSerialNumberMatch(serialNumber: String?): Boolean {
        if (serialNumber == null) return false
        if (readerSerialNumber != null) return serialNumber == readerSerialNumber
        else return serialNumber.endsWith(readerName)
    }

    // Requests the device info from the reader and reads the serial number from the response.
    internal suspend fun getSerialNumber(transport: UsbReaderTransport): String? {

        val headerBytes = byteArrayOf(-61)

        val command = CommandBuilder(153, COMMAND_DEVICE_INFO)
            .data(headerBytes)
            .build()

        // A non-successful send result, a missing response or missing device info each give null,
        // which then fails the match.
        return when (val response = transport.send(command)) {
            is Send.Successful -> response.response?.toDeviceInfo()?.serial
            else -> null
        }
    }
}
