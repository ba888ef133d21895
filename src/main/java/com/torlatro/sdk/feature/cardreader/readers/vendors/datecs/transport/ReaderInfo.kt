/*
 * Describes a connected reader by serial number, model, colour and optional Bluetooth address. It
 * is split into a reader attached directly over USB and one reached through a dock, each carrying
 * the UsbDevice it was found on.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

sealed interface ReaderInfo {
    val serialNumber: String
    val readerModel: ReaderModel
    val readerColor: ReaderColor
    val bluetoothAddress: String?

    data class UsbReaderInfo(
        override val serialNumber: String,
        override val readerModel: ReaderModel,
        override val readerColor: ReaderColor,
        override val bluetoothAddress: String?,
        val usbDevice: UsbDevice
    ) : ReaderInfo

    /**
     * Here the UsbDevice is the dock's, not the reader's own.
     */
    data class DockReaderInfo(
        override val serialNumber: String,
        override val readerModel: ReaderModel,
        override val readerColor: ReaderColor,
        override val bluetoothAddress: String?,
        val dockUsbDevice: UsbDevice
    ) : ReaderInfo
}
