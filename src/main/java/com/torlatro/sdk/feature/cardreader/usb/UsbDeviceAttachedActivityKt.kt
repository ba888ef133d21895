/*
 * Holds the buffered channel that carries attached devices out of the activity, along with the
 * helper that reads the device from an intent.
 */
package com.torlatro.sdk.feature.cardreader.usb

import android.content.Intent
import android.hardware.usb.UsbManager

import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceWrapper
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceWrapperImpl

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

internal val deviceAttachmentChannel: Channel<UsbDeviceWrapper> = Channel(
    capacity = Channel.BUFFERED,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
)

/**
 * Returns null when the intent lacks an EXTRA_DEVICE parcelable; otherwise it wraps the platform
 * device.
 */
internal fun Intent.toDeviceWrapper(): UsbDeviceWrapper? = this
    .getParcelableExtra<android.hardware.usb.UsbDevice>(UsbManager.EXTRA_DEVICE)
    ?.let { UsbDeviceWrapperImpl(it) }
