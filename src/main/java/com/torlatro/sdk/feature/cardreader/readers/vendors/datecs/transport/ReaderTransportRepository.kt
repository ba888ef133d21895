/*
 * Extends the connected-reader lookup with getTransports, which pairs transports with reader info.
 * The companion hands out one shared instance, built on first use with Dispatchers.IO and
 * factories for USB and dock transports.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb.DockReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb.UsbReaderTransport
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

import kotlinx.coroutines.Dispatchers

internal interface ReaderTransportRepository : ConnectedReaderInfoProvider {

    suspend fun getTransports(): List<TransportWithReaderInfo>

    companion object {

        // Not volatile; it is read and written only inside the synchronized create.
        private var instance: ReaderTransportRepository? = null

        // Synchronized, so concurrent first calls build only one repository; the usbManager passed
        // in any later call is ignored.
        @Synchronized
        fun create(usbManager: UsbManager): ReaderTransportRepository {
            return instance ?: run {
                ReaderTransportRepositoryImpl(
                    Dispatchers.IO,
                    UsbFeatureManager.create(),
                    usbManager,
                    UsbReaderTransport.FactoryImpl(usbManager),
                    DockReaderTransport.FactoryImpl(usbManager)
                ).also {
                    instance = it
                }
            }
        }
    }
}
