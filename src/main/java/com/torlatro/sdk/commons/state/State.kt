package com.torlatro.sdk.commons.state

import com.torlatro.sdk.commons.thread.EventsLoop

interface State<out T> {

    // uses the state's default events loop
    fun addObserver(observer: StateObserver<T>)

    /**
     * use eventsLoop to read state
     */
    fun addObserver(observer: StateObserver<T>, eventsLoop: EventsLoop)

    /**
     * Observers are matched by equality, as when they are added.
     */
    fun removeObserver(observer: StateObserver<T>)
}
