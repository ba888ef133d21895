/*
 * Carries attachment content, with a content type defaulting to base64 plain text.
 */
package com.landavik.digitax.core.api.digitax.backend

data class AttachmentDto(
    val content: String,
    val contentType: String = "text/plain;base64"
)
