/*
 * Holds two flags built through the companion; the factory takes isEnabled first, although
 * isCheckoutEnabled is declared first.
 */
package com.torlatro.android.entities

interface PaymentLinkSettings {
    val isCheckoutEnabled: Boolean
    val isEnabled: Boolean

    companion object : (Boolean, Boolean) -> PaymentLinkSettings {
        override operator fun invoke(isEnabled: Boolean, isCheckoutEnabled: Boolean): PaymentLinkSettings =
                PaymentLinkSettingsImpl(isEnabled, isCheckoutEnabled)
    }
}
