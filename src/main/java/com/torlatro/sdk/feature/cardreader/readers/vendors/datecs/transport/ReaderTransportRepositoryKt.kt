/*
 * Constants for matching wired readers: supported product and vendor pairs, the wired reader
 * models, and a mapping from UsbDevice to a comparable pair.
 */
@file:JvmName("ReaderTransportRepositoryKt")

package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

private const val TIMEOUT_GET_DEVICE_INFO = 3000L
internal const val PAYPAL_VENDOR_ID = 10793

/**
 * Five entries take the default vendor id; the last gives vendor id 1027.
 */
internal val SUPPORTED_USB_DEVICES = setOf(
    SupportedUsbDevice(42666),
    SupportedUsbDevice(42667),
    SupportedUsbDevice(42668),
    SupportedUsbDevice(42669),
    SupportedUsbDevice(42670),
    SupportedUsbDevice(24577, 1027)
)

internal val SUPPORTED_READER_MODELS_WIRED = listOf(
    ReaderModel.DatecsV3
)

internal fun UsbDevice.toSupportedUsbDevice() =
    SupportedUsbDevice(productId, vendorId)
