/*
 * Decodes three optional flags from the JSON keys "enabled", "checkoutEnabled" and "activated".
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every flag defaults to null, so a missing key still decodes.
 */
@Serializable
internal data class KlarnaInStoreSettingsDto(
    @SerialName("enabled")
    val isEnabled: Boolean? = null,
    @SerialName("checkoutEnabled")
    val isCheckoutEnabled: Boolean? = null,
    @SerialName("activated")
    val isActivated: Boolean? = null,
)
