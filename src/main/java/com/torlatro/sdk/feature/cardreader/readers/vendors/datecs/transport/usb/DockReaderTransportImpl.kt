/*
 * Presents a generic transport as a dock transport, forwarding every transport member to it
 * through Kotlin delegation.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

internal class DockReaderTransportImpl(
    private val usbDevice: UsbDevice,
    private val readerTransport: ReaderTransport
) : DockReaderTransport, ReaderTransport by readerTransport {

    /**
     * Interface delegation does not forward toString, so it is passed through explicitly.
     */
    override fun toString(): String = readerTransport.toString()
}
