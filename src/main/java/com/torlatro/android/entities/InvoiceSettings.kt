/*
 * Declares two flags, and InvoiceSettings(isEnabled, isCheckoutEnabled) through the companion
 * builds the implementation, arguments in that order.
 */
package com.torlatro.android.entities

interface InvoiceSettings {
    val isEnabled: Boolean
    val isCheckoutEnabled: Boolean

    companion object : (Boolean, Boolean) -> InvoiceSettings {
        override fun invoke(isEnabled: Boolean, isCheckoutEnabled: Boolean): InvoiceSettings =
            InvoiceSettingsImpl(isEnabled, isCheckoutEnabled)
    }
}
