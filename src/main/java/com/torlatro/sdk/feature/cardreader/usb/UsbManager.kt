/*
 * Declares USB access for card readers: listing attached devices, event and attachment streams,
 * and per-device connection checks, reads, writes and close. A companion object builds one shared
 * implementation on the IO dispatcher. Extension functions map a wrapped platform device to a
 * UsbDevice and choose its type from the vendor and product ids.
 */
package com.torlatro.sdk.feature.cardreader.usb

import android.content.Context
import com.torlatro.sdk.feature.cardreader.usb.connection.UsbDeviceConnectionFactoryImpl
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbManagerWrapperImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceWrapper

interface UsbManager {
    /**
     * Provides consumer with a list of attached [UsbDevice] devices.
     */
    fun getAttachedDevices(hasPermission: Boolean = true): List<UsbDevice>

    val deviceConnectionEvents: SharedFlow<DeviceConnectionEvent>

    /**
     * Provides attached [UsbDevice] devices.
     */
    val deviceAttachments: Flow<UsbDevice>

    suspend fun isConnected(usbDevice: UsbDevice): Boolean

    suspend fun close(usbDevice: UsbDevice)

    suspend fun read(usbDevice: UsbDevice): ByteArray?

    suspend fun write(usbDevice: UsbDevice, data: ByteArray): Boolean

    companion object {
        @Volatile
        private var instance: UsbManager? = null

        /**
         * Synchronized creation with a volatile field means that concurrent first calls build only
         * one instance. Later calls return that instance and ignore their context.
         */
        @Synchronized
        fun create(context: Context): UsbManager =
            instance ?: UsbManagerImpl(
                Dispatchers.IO,
                UsbManagerWrapperImpl(context),
                UsbDeviceConnectionFactoryImpl(Dispatchers.IO)
            ).also { instance = it }
    }
}

private const val PRODUCT_ID_FTDI_FT232R = 0x6001
private const val VENDOR_ID_FTDI = 0x0403

private fun UsbDeviceWrapper.parseType(): UsbDeviceType {
    // Only the exact pair matches, so vendor 0x0403 with product 0x6001 gives FT232R. Vendor
    // 0x0403 with any other product falls to Default.
    return if (vendorId == VENDOR_ID_FTDI && productId == PRODUCT_ID_FTDI_FT232R) {
        UsbDeviceType.FT232R
    } else {
        UsbDeviceType.Default
    }
}

/**
 * Copies the id, vendor, product and name unchanged and adds the parsed type.
 */
internal fun UsbDeviceWrapper.toUsbDevice() = UsbDevice(
    deviceId = deviceId,
    vendorId = vendorId,
    productId = productId,
    productName = productName,
    type = parseType()
)
