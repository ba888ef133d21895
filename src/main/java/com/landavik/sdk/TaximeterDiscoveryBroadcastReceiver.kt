/*
 * Registers a broadcast receiver for Bluetooth discovery results on an activity and pushes each
 * reported device into a channel that callers read from. Call register first, read from the
 * returned instance's channel, then pass that same instance to unregister. Both methods turn any
 * platform exception into DeviceFinderException.Unknown with a fixed message.
 */
package com.landavik.sdk

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Internal implementation only.
 */
internal class TaximeterDiscoveryBroadcastReceiver: BroadcastReceiver() {
    companion object {
        fun register(activity: Activity): TaximeterDiscoveryBroadcastReceiver {
            val receiver = TaximeterDiscoveryBroadcastReceiver()

            // Only discovery results are delivered, so onReceive sees no other actions.
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
            }

            try {
                activity.registerReceiver(receiver, filter)
                return receiver
            } catch (e: Exception) {
                // The caught exception is not attached, so callers only see the fixed message.
                throw DeviceFinderException
                    .Unknown(Exception("Failed to register TaximeterDiscoveryBroadcastReceiver"))
            }
        }

        fun unregister(activity: Activity, receiver: TaximeterDiscoveryBroadcastReceiver) {
            try {
                activity.unregisterReceiver(receiver)
            } catch (e: Exception) {
                throw DeviceFinderException
                    .Unknown(Exception("Failed to unregister TaximeterDiscoveryBroadcastReceiver"))
            }
        }
    }

    /**
     * Unlimited buffer: trySend keeps every device until a consumer receives it.
     */
    private val _channel = Channel<BluetoothDevice>(Channel.UNLIMITED)
    /**
     * Exposes only the receiving side, so devices enter the channel only through onReceive.
     */
    val channel: ReceiveChannel<BluetoothDevice>
        get() = _channel

    override fun onReceive(context: Context, intent: Intent) {
        intent.dump()
        when (intent.action) {
            BluetoothDevice.ACTION_FOUND -> {
                // Intents that carry no device extra are ignored.
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                // The result of trySend is not checked. With an unlimited buffer it succeeds while
                // the channel is open.
                _channel.trySend(device)
            }
        }
    }
}
