/*
 * Handle that gives a subscriber its event channel and a way to stop receiving.
 */
package com.landavik.digitax.core.api

import kotlinx.coroutines.channels.ReceiveChannel

interface EventSubscription<T : Any> {
    val channel: ReceiveChannel<Event<T>>
    fun unsubscribe()
}
