/*
 * Kinds of USB device; FT232R is the type that UsbDevice treats as a dock.
 */
package com.torlatro.sdk.feature.cardreader.usb

enum class UsbDeviceType {
    Default,
    FT232R,
}
