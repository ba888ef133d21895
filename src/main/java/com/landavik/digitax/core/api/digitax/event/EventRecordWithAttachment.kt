/*
 * Pairs an event record with an attachment that may be null.
 */
package com.landavik.digitax.core.api.digitax.event

import com.landavik.digitax.core.api.digitax.backend.AttachmentDto

data class EventRecordWithAttachment(
    val event: EventRecord,
    val attachment: AttachmentDto? = null,
)
