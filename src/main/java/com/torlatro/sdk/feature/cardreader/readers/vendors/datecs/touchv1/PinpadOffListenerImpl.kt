/*
 * A broadcast receiver that registers itself on construction and runs its callback when the pinpad
 * reports status 0.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

internal class PinpadOffListenerImpl(
    context: Context,
    @JvmField val onTurnedOff: () -> Unit
) : BroadcastReceiver(), PinpadOffListener {
    init {
        context.registerReceiver(
            this,
            IntentFilter("android.intent.action.PINPAD_STATUS_CHANGED")
        )
    }

    override fun onReceive(
        context: Context,
        intent: Intent?
    ) {
        // Status 0 means the pinpad was turned off
        if (intent?.action == "android.intent.action.PINPAD_STATUS_CHANGED"
            && intent.getIntExtra("status", Int.MAX_VALUE) == 0
        ) {
            // The receiver unregisters before the callback runs, so later broadcasts are not
            // delivered. A missing status extra defaults to Int.MAX_VALUE and is never treated as
            // off.
            context.unregisterReceiver(this)
            onTurnedOff.invoke()
        }
    }
}
