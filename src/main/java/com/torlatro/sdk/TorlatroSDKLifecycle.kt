/*
 * Starts the SDK on ON_START and asks it to stop after a delay on ON_STOP, ignoring every other
 * lifecycle event.
 */
package com.torlatro.sdk

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private const val DELAY: Long = 60000 * 1   // 1 minute

/**
 * A different delay can be passed here; it is forwarded unchanged to every stop call.
 */
class TorlatroSDKLifecycle(
    private val delayMilliSeconds: Long = DELAY,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                TorlatroSDKImpl.start()
            }
            Lifecycle.Event.ON_STOP -> {
                // The delay goes through unchanged; TorlatroSDKImpl.stop decides how it is used.
                TorlatroSDKImpl.stop(delayMilliSeconds)
            }
            else -> {}
        }
    }
}
