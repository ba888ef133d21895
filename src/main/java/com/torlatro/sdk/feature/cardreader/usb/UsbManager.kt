package com.torlatro.sdk.feature.cardreader.usb

import android.content.Context
import com.torlatro.sdk.feature.cardreader.usb.connection.UsbDeviceConnectionFactoryImpl
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbManagerWrapperImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow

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
         * Process-wide singleton: the first call's context is kept, and later calls return the
         * same instance and ignore their own context.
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
