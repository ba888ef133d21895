/*
 * Forwards each value from the channel to the receiver, suspending until the channel is closed.
 */
@file:JvmName("TaximeterChannelReceiverKt")

package com.landavik.sdk

import kotlinx.coroutines.channels.ReceiveChannel

suspend fun <T> ReceiveChannel<T>.withChannelReceiver(receiver: TaximeterChannelReceiver<T>) {
    for (value in this) {
        receiver.onUpdate(value)
    }
}
