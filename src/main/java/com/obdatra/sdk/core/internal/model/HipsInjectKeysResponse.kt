/*
 * Reply to key injection: terminal identity, blocked and update flags, plus pending updates.
 */
package com.obdatra.sdk.core.internal.model

/**
 * Each field is nullable with a default, used when the argument is not passed.
 */
data class HipsInjectKeysResponse(
    val terminal_id: String? = "",
    val terminal_type: String? = "",
    val blocked: Boolean? = false,
    val enforce_updates: Boolean? = false,
    val success: Boolean? = false,
    val updates: List<Updates>? = emptyList(),
)
