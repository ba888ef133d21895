package com.landavik.digitax.core.util

import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.SendChannel

/**
 * Only a closed channel is swallowed. Cancellation and other exceptions still propagate to the
 * caller.
 */
suspend inline fun <T> SendChannel<T>.safeSend(obj: T) {
    try {
        this.send(obj)
    } catch (e: ClosedSendChannelException) {
        // Channel already closed: the value is dropped.
    }
}
