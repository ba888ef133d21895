/*
 * Implements EventLogger by discarding every call, for use where events should not be recorded;
 * tags are not kept either.
 */
package com.landavik.digitax.core.api.digitax.event

class EmptyEventLogger: EventLogger {
    override fun addTag(tag: EventLoggerTag, value: String) {
        // no-op
    }

    override fun removeTag(tag: EventLoggerTag) {
        // no-op
    }

    override fun normal(eventType: EventLoggerType, message: String) {
        // no-op
    }

    override fun critical(eventType: EventLoggerType, message: String) {
        // no-op
    }
}
