/*
 * Holds the key-in flags as decoded by kotlinx.serialization; each stays null when its key is
 * missing.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeyInSettingsDto(
    @SerialName("enabled")
    val isEnabled: Boolean? = null,
    @SerialName("checkoutEnabled")
    val isCheckoutEnabled: Boolean? = null,
    @SerialName("activated")
    val isActivated: Boolean? = null,
) {
}
