/*
 * Keeps a value and pushes it to observers, each on its own EventsLoop. update runs the action
 * under the object's lock and, only when it returns a different instance, stores it, runs the
 * mutate callback and posts the new value to every registered observer. Adding an observer posts
 * the current value first. Removing one nulls its record, so tasks already posted for it skip the
 * call.
 */
package com.torlatro.sdk.commons.state

import com.torlatro.sdk.commons.thread.EventsLoop

internal class StateImpl<T>(initial: T, val mutate: ((before: T, after: T) -> Unit)?, val defaultEventsLoop: () -> EventsLoop) : MutableState<T> {

    private class ObserverRecord<T>(observer: StateObserver<T>, val processor: EventsLoop) {
        //observer keeper
        @Volatile
        var observer: StateObserver<T>? = observer
    }

    private var _state: T = initial

    private val observers = mutableListOf<ObserverRecord<T>>()

    override fun addObserver(observer: StateObserver<T>) = addObserver(observer, defaultEventsLoop())

    override fun removeObserver(observer: StateObserver<T>) {
        synchronized(this) {
            observers.removeAll {
                if (it.observer == observer) {
                    // Tasks already queued hold the record, so clearing it stops their onNext.
                    it.observer = null
                    true
                } else false
            }
        }
    }

    private var isMutating = false

    override fun update(action: (T) -> T): Boolean = synchronized(this) {
        // The lock is reentrant, so a call to update from inside mutate on the same thread reaches
        // this flag.
        if (isMutating) throw AssertionError("Nested changes are not allowed")
        val oldState = _state
        val newState = action(oldState)
        // Identity, not equals: an equal but new object still counts as a change.
        if (oldState !== newState) {
            _state = newState

            isMutating = true
            try {
                mutate?.invoke(oldState, newState)
            } finally {
                isMutating = false

                // Dispatch change to observers.
                observers.forEach {
                    it.processor.post {
                        it.observer?.onNext(newState)
                    }
                }
            }
            true
        } else false
    }

    override fun addObserver(observer: StateObserver<T>, eventsLoop: EventsLoop) {
        val record:ObserverRecord<T>?
        val initial = synchronized(this) {
            /**
             * This return leaves addObserver, so a duplicate observer gets no initial value.
             */
            if (observers.any { it.observer == observer }) return
            record = ObserverRecord(observer, eventsLoop)
            observers.add(record)
            _state
        }
        eventsLoop.post {record?.observer?.onNext(initial)  }
    }

}
