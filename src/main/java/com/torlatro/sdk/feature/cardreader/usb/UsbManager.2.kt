package com.torlatro.sdk.feature.cardreader.usb

import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceWrapper

private const val PRODUCT_ID_FTDI_FT232R = 0x6001
private const val VENDOR_ID_FTDI = 0x0403

/**
 * Only vendor 0x0403 with product 0x6001 maps to FT232R; any other pair, including other FTDI
 * products, maps to Default.
 */
private fun UsbDeviceWrapper.parseType(): UsbDeviceType {
    return if (vendorId == VENDOR_ID_FTDI && productId == PRODUCT_ID_FTDI_FT232R) {
        UsbDeviceType.FT232R
    } else {
        UsbDeviceType.Default
    }
}

fun UsbDeviceWrapper.toUsbDevice() = UsbDevice(
    deviceId = deviceId,
    vendorId = vendorId,
    productId = productId,
    deviceName = productName,
    type = parseType()
)
