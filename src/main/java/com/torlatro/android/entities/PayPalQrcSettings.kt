/*
 * Holds three read-only flags; its companion object implements a three-Boolean function type, so
 * PayPalQrcSettings(enabled, checkout, activated) builds the internal data class.
 */
package com.torlatro.android.entities

interface PayPalQrcSettings {
    val isEnabled: Boolean
    val isCheckoutEnabled: Boolean
    val isActivated: Boolean

    companion object : (Boolean, Boolean, Boolean) -> PayPalQrcSettings {
        override operator fun invoke(
            isEnabled: Boolean,
            isCheckoutEnabled: Boolean,
            isActivated: Boolean
        ): PayPalQrcSettings = PayPalQrcSettingsImpl(isEnabled, isCheckoutEnabled, isActivated)
    }
}
