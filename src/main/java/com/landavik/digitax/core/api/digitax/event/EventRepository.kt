package com.landavik.digitax.core.api.digitax.event

import kotlinx.coroutines.flow.SharedFlow

interface EventRepository {
    suspend fun pushEvent(event: String)
    /**
     * Pushed as String but read back as bytes; null when the queue is empty, like peekEvent.
     */
    suspend fun popEvent(): ByteArray?
    suspend fun peekEvent(): ByteArray?
    val newEvents: SharedFlow<String>
}
