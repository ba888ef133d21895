/*
 * Base activity launched by a USB-attached intent. It wraps the device from the intent and queues
 * it on the shared attachment channel. Other actions are ignored.
 */
package com.torlatro.sdk.feature.cardreader.usb

import android.hardware.usb.UsbManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.usb.wrapper.usbDevice

abstract class UsbDeviceAttachedActivity : AppCompatActivity() {

    private val logger = Log["UsbDeviceAttachedActivity"]

    /**
     * Recomputed from the current intent on every read; null when the intent has no device extra.
     */
    val attachedUsbDevice: UsbDevice?
        get() = intent.toDeviceWrapper()?.toUsbDevice()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (intent.action) {
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                // With no device extra there is nothing to report, so nothing is logged or sent.
                val deviceWrapper = intent.toDeviceWrapper() ?: return
                logger.d("Device attached ${deviceWrapper.usbDevice.deviceName}")
                // trySend does not suspend; when the buffer is full, the oldest queued device is
                // dropped to make room.
                deviceAttachmentChannel.trySend(deviceWrapper)
            }
        }
    }
}
