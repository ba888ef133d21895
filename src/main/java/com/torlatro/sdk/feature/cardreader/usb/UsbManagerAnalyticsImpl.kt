/*
 * Reports USB device disconnections to analytics by collecting the USB manager's connection
 * events, keeping only the Disconnected ones and dispatching one fixed event with an empty JSON
 * payload for each. Collection runs in this object's own scope and begins when start() is called.
 */
package com.torlatro.sdk.feature.cardreader.usb

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext

internal class UsbManagerAnalyticsImpl(
    ioDispatcher: CoroutineDispatcher,
    private val usbManager: UsbManager,
    private val analytics: Analytics
): UsbManagerAnalytics, CoroutineScope {

    /**
     * The context holds only the dispatcher and no Job, so launched collectors have no parent Job
     * in this scope.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher

    private fun logDeviceDisconnect() {
        usbManager.deviceConnectionEvents
            .filterIsInstance<DeviceConnectionEvent.Disconnected>()
            .onEach {
                val event = Gdp.Event(
                    "CardReader",
                    "Usb",
                    "Background",
                    "Disconnected",
                    JSONObject()
                )

                analytics.dispatch(event)
            }
            .launchIn(this)
    }

    /**
     * Each call launches another collector, so two calls dispatch two events per disconnect.
     */
    override fun start() {
        logDeviceDisconnect()
    }
}
