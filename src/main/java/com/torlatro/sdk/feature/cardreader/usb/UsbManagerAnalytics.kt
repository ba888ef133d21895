/*
 * Declares a startable analytics hook over a UsbManager, whose factory builds the implementation
 * on the IO dispatcher with the given manager and analytics.
 */
package com.torlatro.sdk.feature.cardreader.usb

import com.torlatro.sdk.analytics.Analytics
import kotlinx.coroutines.Dispatchers

interface UsbManagerAnalytics {

    fun start()

    companion object {

        fun create(usbManager: UsbManager, analytics: Analytics): UsbManagerAnalytics =
            UsbManagerAnalyticsImpl(Dispatchers.IO, usbManager, analytics)
    }
}
