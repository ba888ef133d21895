package com.torlatro.sdk.commons.state

import com.torlatro.sdk.commons.thread.EventsLoop

internal interface MutableState<T> : State<T> {

    /**
     * @param T immutable object
     * @check throws assertion error if update is calling from mutate\observer
     * @return true if state was updated
     */
    fun update(action: (T) -> T): Boolean

    companion object {

        /**
         * Observers added without an explicit loop receive their events on EventsLoop.main.
         */
        fun <T> create(initial: T, mutate: ((before: T, after: T) -> Unit)? = null): MutableState<T> = StateImpl(initial, mutate) { EventsLoop.main }

        /**
         * Same as above, but the caller supplies the default events loop.
         */
        internal fun <T> create(initial: T, mutate: ((before: T, after: T) -> Unit)?, defaultEventsLoop: EventsLoop): MutableState<T> = StateImpl(initial, mutate) { defaultEventsLoop }
    }
}
