package com.landavik.digitax.core.util

import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.SendChannel

/**
 * A value sent to a channel closed for sending is dropped silently instead of throwing.
 */
suspend fun <T> SendChannel<T>.safeSend(obj : T) {
    try {
        send(obj)
    } catch (e : ClosedSendChannelException) {
        //Ignore, the channel has been closed
    }
}
