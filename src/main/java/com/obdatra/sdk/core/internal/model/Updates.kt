/*
 * Describes one update entry: id, name and file type, plus nullable content, URI and version.
 */
package com.obdatra.sdk.core.internal.model

data class Updates(
    val id: String,
    val name: String,
    val file_type: String,
    val content_base64: String?,
    val resource_uri: String?,
    val version: String?
)
