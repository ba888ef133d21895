/*
 * Keeps a first-in, first-out queue of events in memory as UTF-8 bytes, with every access taken
 * under one Mutex so coroutines never interleave on the list. Pushing also emits the original
 * string on newEvents so that a waiting consumer can wake up. Peek leaves the head in place, so a
 * caller can remove it only after it has been handled.
 */
package com.landavik.digitax.core.api.digitax.event

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EventRepositoryInMemory : EventRepository {

    /**
     * tryEmit never suspends; the extra buffer absorbs bursts for slow subscribers, and with no
     * subscriber the emission is simply dropped while the event stays queued.
     */
    private val _newEvents = MutableSharedFlow<String>(extraBufferCapacity = 1000)
    override val newEvents: SharedFlow<String> = _newEvents.asSharedFlow()

    private val events = mutableListOf<ByteArray>()
    private val mutex = Mutex()

    override suspend fun pushEvent(event: String) {
        mutex.withLock {
            val byteArray = event.toByteArray(Charsets.UTF_8)
            events.add(byteArray)
            _newEvents.tryEmit(event)
        }
    }

    override suspend fun peekEvent(): ByteArray? = mutex.withLock {
        events.firstOrNull()
    }


    override suspend fun popEvent(): ByteArray? = mutex.withLock {
        if (events.isEmpty()) null
        else events.removeAt(0)
    }
}
