/*
 * Declares two flags, and the companion is a two-argument function, so GiftCardSettings(isEnabled,
 * isCheckoutEnabled) builds the implementation in that order.
 */
package com.torlatro.android.entities

interface GiftCardSettings {
    val isEnabled: Boolean
    val isCheckoutEnabled: Boolean

    companion object : (Boolean, Boolean) -> GiftCardSettings {
        override fun invoke(isEnabled: Boolean, isCheckoutEnabled: Boolean): GiftCardSettings =
            GiftCardSettingsImpl(isEnabled, isCheckoutEnabled)
    }
}
