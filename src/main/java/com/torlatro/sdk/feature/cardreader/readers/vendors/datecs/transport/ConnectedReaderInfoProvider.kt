/*
 * Suspending lookup of connected readers; create hands back the single repository instance from
 * ReaderTransportRepository, which implements this interface.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.usb.UsbManager

interface ConnectedReaderInfoProvider {
    suspend fun getConnectedReaderInfoList(): List<ReaderInfo>

    companion object {
        fun create(usbManager: UsbManager): ConnectedReaderInfoProvider {
            return ReaderTransportRepository.create(usbManager)
        }
    }
}
