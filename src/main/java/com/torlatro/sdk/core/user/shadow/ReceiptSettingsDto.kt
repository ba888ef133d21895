/*
 * Receipt flags read from JSON. An absent key reads as null, which keeps "not set" apart from an
 * explicit false.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ReceiptSettingsDto(
    @SerialName("showLegalDisclaimer") val showLegalDisclaimer: Boolean? = null,
    @SerialName("emailSuggestionsDisabled") val isEmailSuggestionsDisabled: Boolean? = null,
    @SerialName("phoneSuggestionsDisabled") val isPhoneSuggestionsDisabled: Boolean? = null,
)
