/*
 * Registers and unregisters a receiver that forwards system Bluetooth broadcasts to callbacks.
 * invoke() returns a new BluetoothBroadcastsReceiverImpl on each call.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.content.Context

internal interface BluetoothBroadcastsReceiver {
    companion object {
        operator fun invoke(): BluetoothBroadcastsReceiver {
            return BluetoothBroadcastsReceiverImpl()
        }
    }

    fun register(context: Context, callbacks: BluetoothBroadcastsCallbacks)
    fun unregister(context: Context)
}
