/*
 * Turns USB-detached broadcasts into device wrappers and queues them on the detachment channel.
 * Broadcasts with other actions, and intents without a device, are dropped.
 */
package com.torlatro.sdk.feature.cardreader.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.usb.wrapper.usbDevice

class UsbDeviceDetachedReceiver : BroadcastReceiver() {

    private val logger = Log["UsbDeviceDetachedReceiver"]

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != UsbManager.ACTION_USB_DEVICE_DETACHED) return
        val deviceWrapper = intent?.toDeviceWrapper() ?: return
        logger.d("Device detached ${deviceWrapper.usbDevice.deviceName}")
        // The send does not block onReceive; if the buffer is full, the oldest queued device is
        // discarded rather than this one.
        deviceDetachmentChannel.trySend(deviceWrapper)
    }
}
