/*
 * Shared buffered channel for detached devices; when the buffer is full, the oldest unread device
 * is discarded so sending never waits.
 */
package com.torlatro.sdk.feature.cardreader.usb

import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceWrapper

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

internal val deviceDetachmentChannel: Channel<UsbDeviceWrapper> = Channel(
    capacity = Channel.BUFFERED,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
)
