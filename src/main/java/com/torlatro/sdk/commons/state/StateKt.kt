/*
 * Bridges a State to a Flow: callbackFlow registers an observer forwarding each value, and removes
 * it when collection stops.
 */
package com.torlatro.sdk.commons.state

import com.torlatro.sdk.commons.thread.EventsLoop
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

internal inline fun <T> State<T>.asFlow(eventsLoop: EventsLoop = EventsLoop.background): Flow<T> = callbackFlow {
    // trySend drops the value instead of suspending when the channel buffer is full.
    val observer = stateObserver<T> { trySend(it) }
    addObserver(observer, eventsLoop)
    awaitClose { removeObserver(observer) }
}

internal inline fun <T> stateObserver(crossinline block: (state: T) -> Unit): StateObserver<T> = object : StateObserver<T> {
    override fun onNext(state: T) = block(state)
}
