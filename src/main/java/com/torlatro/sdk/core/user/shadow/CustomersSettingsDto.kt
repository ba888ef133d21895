/*
 * Deserialized customer settings read from the key "enabled"; when the key is absent, the flag
 * stays null.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomersSettingsDto(
    @SerialName("enabled")
    val isEnabled: Boolean? = null
)
