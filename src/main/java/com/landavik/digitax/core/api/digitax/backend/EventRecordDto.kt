/*
 * Holds one event record with its message, string tags and attachments, which default to an empty
 * list.
 */
package com.landavik.digitax.core.api.digitax.backend

data class EventRecordDto(
    val client: String,
    val clientCreated: String,
    val message: String,
    val eventTags: Map<String, String>,
    val eventAttachments: List<AttachmentDto> = emptyList()
)
