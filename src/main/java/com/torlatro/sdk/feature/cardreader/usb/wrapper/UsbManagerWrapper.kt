/*
 * Defines the USB access surface that the card reader code depends on, plus a helper that drains a
 * channel.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

import kotlinx.coroutines.channels.Channel

internal interface UsbManagerWrapper {

  val attachedDevices: List<UsbDeviceWrapper>
  val deviceAttachments: Channel<UsbDeviceWrapper>
  val deviceDetachments: Channel<UsbDeviceWrapper>

  fun flushCachedDeviceAttachmentEvents() {}

  fun hasPermission(deviceWrapper: UsbDeviceWrapper): Boolean
  fun openDevice(deviceWrapper: UsbDeviceWrapper): UsbDeviceConnectionWrapper?
}

/**
 * Discards every buffered element without suspending, because tryReceive fails once the channel is
 * empty or closed, which ends the loop.
 */
internal fun <T> Channel<T>.emptyChannel() {
  while (true) {
    if (tryReceive().isSuccess.not()) break
  }
}
