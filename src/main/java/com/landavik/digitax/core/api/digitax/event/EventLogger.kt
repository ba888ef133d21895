/*
 * Contract for reporting typed events that carry a message and whatever tags are currently set.
 */
package com.landavik.digitax.core.api.digitax.event

interface EventLogger {
    fun addTag(tag: EventLoggerTag, value: String)
    fun removeTag(tag: EventLoggerTag)
    fun normal(eventType: EventLoggerType, message: String)
    fun critical(eventType: EventLoggerType, message: String)
}
