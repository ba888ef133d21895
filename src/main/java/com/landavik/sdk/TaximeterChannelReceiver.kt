/*
 * Forwards each value received from a coroutine channel to a callback, suspending until the
 * channel closes.
 */
package com.landavik.sdk

import kotlinx.coroutines.channels.ReceiveChannel

interface TaximeterChannelReceiver<T> {
    fun onUpdate(value: T)
}

suspend fun <T> ReceiveChannel<T>.withChannelReceiver(receiver: TaximeterChannelReceiver<T>) {
    for (value in this) {
        receiver.onUpdate(value)
    }
}
