/*
 * Backs UsbManagerWrapper with Android's UsbManager and wraps each platform device and connection
 * in wrapper types. Attach and detach events come from the package-level channels, and flushing
 * drops any buffered attachment events.
 */
package com.torlatro.sdk.feature.cardreader.usb.wrapper

import android.content.Context
import android.hardware.usb.UsbManager
import com.torlatro.sdk.feature.cardreader.usb.deviceAttachmentChannel
import com.torlatro.sdk.feature.cardreader.usb.deviceDetachmentChannel
import kotlinx.coroutines.channels.Channel

internal class UsbManagerWrapperImpl(private val context: Context) : UsbManagerWrapper {
  /**
   * The system service is looked up on first use rather than at construction.
   */
  private val usbManager by lazy {
    context.getSystemService(Context.USB_SERVICE) as UsbManager
  }

  override fun hasPermission(deviceWrapper: UsbDeviceWrapper): Boolean =
    usbManager.hasPermission(deviceWrapper.usbDevice)

  /**
   * Builds new wrapper objects on every read of the platform's current device list.
   */
  override val attachedDevices: List<UsbDeviceWrapper>
    get() = usbManager.deviceList.values.map { device -> UsbDeviceWrapperImpl(device) }

  override fun flushCachedDeviceAttachmentEvents() = deviceAttachments.emptyChannel()

  /**
   * Returns null when the platform cannot open the device, for example when permission is missing.
   */
  override fun openDevice(deviceWrapper: UsbDeviceWrapper): UsbDeviceConnectionWrapper? {
    val usbDeviceConnection = usbManager.openDevice(deviceWrapper.usbDevice)

    return if (usbDeviceConnection != null) {
      UsbDeviceConnectionWrapperImpl(usbDeviceConnection)
    } else {
      null
    }
  }

  override val deviceAttachments: Channel<UsbDeviceWrapper>
    get() = deviceAttachmentChannel

  override val deviceDetachments: Channel<UsbDeviceWrapper>
    get() = deviceDetachmentChannel
}
