/*
 * Exposes three read-only flags; the companion is itself a three-Boolean function, so
 * KeyInSettings(enabled, checkout, activated) builds the internal data class.
 */
package com.torlatro.android.entities

interface KeyInSettings {
    val isEnabled: Boolean
    val isCheckoutEnabled: Boolean
    val isActivated: Boolean

    companion object : (Boolean, Boolean, Boolean) -> KeyInSettings {
        override operator fun invoke(
            isEnabled: Boolean,
            isCheckoutEnabled: Boolean,
            isActivated: Boolean
        ): KeyInSettings = KeyInSettingsImpl(isEnabled, isCheckoutEnabled, isActivated)
    }
}
