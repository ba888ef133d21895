/*
 * Carries the three optional PayPal Qrc flags decoded with kotlinx.serialization.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PayPalQrcSettingsDto(
    @SerialName(value = "enabled")
    val isEnabled: Boolean? = null,
    @SerialName(value = "checkoutEnabled")
    val isCheckoutEnabled: Boolean? = null,
    @SerialName(value = "activated")
    val isActivated: Boolean? = null,
)
