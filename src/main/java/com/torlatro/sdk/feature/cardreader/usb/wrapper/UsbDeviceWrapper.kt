package com.torlatro.sdk.feature.cardreader.usb.wrapper

/**
 * A USB device as the card reader's USB layer sees it: its ids, its name and its interfaces.
 */
internal interface UsbDeviceWrapper {
    val deviceId: Int
    val vendorId: Int
    val productId: Int
    val productName: String
    val interfaces: List<UsbInterfaceWrapper>
}

/**
 * The Android device behind a wrapper that [UsbDeviceWrapperImpl] made.
 */
internal val UsbDeviceWrapper.usbDevice: android.hardware.usb.UsbDevice
    get() = (this as UsbDeviceWrapperImpl).device
