/*
 * Serializable tax code whose code and label default to null when missing.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.Serializable

@Serializable
internal data class TaxCodeDto(
    val code: String? = null,
    val label: String? = null
)
