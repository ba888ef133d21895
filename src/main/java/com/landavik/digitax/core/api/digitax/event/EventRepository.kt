package com.landavik.digitax.core.api.digitax.event

import kotlinx.coroutines.flow.SharedFlow

interface EventRepository {
    suspend fun pushEvent(event: String)
    /**
     * Pushed as String but read back as bytes; never null, unlike peekEvent.
     */
    suspend fun popEvent(): ByteArray
    suspend fun peekEvent(): ByteArray?
    fun getNewEvents(): SharedFlow<String>
}
