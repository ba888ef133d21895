/*
 * Events for a USB device connecting or disconnecting, each carrying the affected device.
 */
package com.torlatro.sdk.feature.cardreader.usb

interface DeviceConnectionEvent {
    val usbDevice: UsbDevice

    data class Connected(override val usbDevice: UsbDevice) : DeviceConnectionEvent
    data class Disconnected(override val usbDevice: UsbDevice) : DeviceConnectionEvent
}
