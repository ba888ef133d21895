/*
 * Sends tagged events to an EventService; critical events also carry the BufferedLogger's buffered
 * records as one Base64 attachment. Each event snapshots the current tags plus its event name, is
 * turned into JSON and is pushed on the scope. Once the scope is no longer active, the push blocks
 * the caller instead. A mutex guards the attachment build because the StringBuilder is shared
 * between calls.
 */
package com.landavik.digitax.core.api.digitax.event

import com.landavik.digitax.core.api.digitax.backend.AttachmentDto
import com.landavik.digitax.core.api.digitax.backend.EventRecordDto
import com.landavik.digitax.core.misc.BufferedLogger
import com.landavik.digitax.core.misc.LoggerRecord
import com.landavik.digitax.core.misc.measureAndPrintTime
import com.landavik.digitax.core.util.toTimestamp
import com.google.gson.Gson
import kotlin.io.encoding.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultEventLogger(
    private val eventService: EventService,
    private val logger: BufferedLogger,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
) : EventLogger {

    /**
     * Keyed by tagName and copied into each event when it is pushed, so later changes don't alter
     * events already queued.
     */
    private val tags = mutableMapOf<String, String>()
    private val gson = Gson()
    /**
     * Reused for every attachment and only touched while holding mutex.
     */
    private val stringBuilder = StringBuilder(1024 * 1024)
    private val mutex = Mutex()

    override fun addTag(tag: EventLoggerTag, value: String) {
        tags[tag.tagName] = value
    }

    override fun removeTag(tag: EventLoggerTag) {
        tags.remove(tag.tagName)
    }

    override fun normal(eventType: EventLoggerType, message: String) {
        pushEvent(eventType.eventName, message, false)
    }

    override fun critical(eventType: EventLoggerType, message: String) {
        pushEvent(eventType.eventName, message, true)
    }

    private fun pushEvent(
        eventName: String,
        message: String,
        attachLog: Boolean
    ) {
        // The EventName entry comes first, so a tag stored under the same key in tags would
        // replace it.
        val event = EventRecord(
            message = message,
            tags = mapOf(EventLoggerTag.EventName.tagName to eventName) + tags.toMap()
        )

        suspend fun recordEvent() {
            measureAndPrintTime("EventLogger[pushEvent($eventName - $message)]: ") {
                val attachment = when {
                    !attachLog -> null
                    else -> getLogBufferAsString()
                }
                val eventWithAttachment = EventRecordWithAttachment(event, attachment)
                val json = eventWithAttachment.toJson()
                eventService.pushEvent(json)
            }
        }

        // After the scope is cancelled events are still sent, but synchronously, blocking the
        // caller until the push completes.
        if (!scope.isActive) {
            runBlocking { recordEvent() }
        } else {
            scope.launch(Dispatchers.Default) { recordEvent() }
        }
    }

    /**
     * Get the log buffer as a base64 string.
     */
    private suspend fun getLogBufferAsString(): AttachmentDto = mutex.withLock {
        val logBuffer = logger.getLogBuffer()
        var suffixBuffer = byteArrayOf() // buffer of 0 : 2 bytes for base64
        stringBuilder.clear()
        logBuffer.forEach { log ->
            val modSize = suffixBuffer.size % 3
            suffixBuffer = suffixBuffer.takeLast(modSize).toByteArray() + formatEventRecord(log).toByteArray()
            stringBuilder.append(Base64.encode(suffixBuffer, 0, suffixBuffer.size - suffixBuffer.size % 3))
        }
        // The last 1 or 2 carried bytes are encoded here, the only place a partial group occurs.
        if (suffixBuffer.size % 3 != 0) {
            stringBuilder.append(
                com.landavik.digitax.core.util.Base64.encode(
                    suffixBuffer.takeLast(suffixBuffer.size % 3).toByteArray()
                )
            )
        }
        AttachmentDto(value = stringBuilder.toString())
    }

    private fun formatEventRecord(log: LoggerRecord): String {
        val ts = log.timestamp.toTimestamp(zoneId = "Europe/Stockholm")
        val level = log.level
        val tag = log.tag
        val message = log.message
        return "$ts ($level) - [$tag]: $message\n"
    }

    fun EventRecordWithAttachment.toJson(): String {
        // ClientName is moved out of the tags into its own field and defaults to "unknown" when no
        // such tag is set.
        val clientName = this.event.tags[EventLoggerTag.ClientName.tagName] ?: "unknown"
        val timestamp = this.event.timestamp.toTimestamp()
        val message = this.event.message
        val tags = this.event.tags.filterKeys { it != EventLoggerTag.ClientName.tagName }
        val attachments = this.attachment?.let { listOf(it) } ?: emptyList()
        val dto = EventRecordDto(clientName, timestamp, message, tags, attachments)
        return gson.toJson(dto)
    }
}
