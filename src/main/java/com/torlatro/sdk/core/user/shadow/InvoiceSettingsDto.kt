/*
 * Holds the invoice flags as decoded by kotlinx.serialization; each stays null when its key is
 * absent.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InvoiceSettingsDto(
    @SerialName("enabled")
    val isEnabled: Boolean? = null,
    @SerialName("checkoutEnabled")
    val isCheckoutEnabled: Boolean? = null,
) {
}
