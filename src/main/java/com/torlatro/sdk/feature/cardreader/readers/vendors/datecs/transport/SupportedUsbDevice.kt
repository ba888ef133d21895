/*
 * Data class equality lets a device's pair be looked up in the supported set.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

internal data class SupportedUsbDevice(
    val productId: Int,
    val vendorId: Int = PAYPAL_VENDOR_ID
)
