/*
 * Immutable event data; the default timestamp is read at each construction, in epoch milliseconds.
 */
package com.landavik.digitax.core.api.digitax.event

data class EventRecord(
    val timestamp: Long = System.currentTimeMillis(),
    val message: String = "",
    val tags: Map<String, String> = emptyMap(),
)
