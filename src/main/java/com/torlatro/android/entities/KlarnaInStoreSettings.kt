/*
 * Holds three read-only flags; the companion acts as a three-Boolean function, so
 * KlarnaInStoreSettings(enabled, checkout, activated) returns the internal data class.
 */
package com.torlatro.android.entities

interface KlarnaInStoreSettings {
    val isEnabled: Boolean
    val isCheckoutEnabled: Boolean
    val isActivated: Boolean

    companion object: (Boolean, Boolean, Boolean) -> KlarnaInStoreSettings {
        override operator fun invoke(isEnabled: Boolean, isCheckoutEnabled: Boolean, isActivated: Boolean): KlarnaInStoreSettings =
                KlarnaInStoreSettingsImpl(isEnabled, isCheckoutEnabled, isActivated)
    }
}
