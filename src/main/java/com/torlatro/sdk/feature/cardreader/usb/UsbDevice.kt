/*
 * Describes one USB device; it counts as a dock only when its type is FT232R.
 */
package com.torlatro.sdk.feature.cardreader.usb

data class UsbDevice(
    val deviceId: Int,
    val vendorId: Int,
    val productId: Int,
    val productName: String,
    val type: UsbDeviceType,
) {

    val isDock: Boolean
        get() = type == UsbDeviceType.FT232R
}
