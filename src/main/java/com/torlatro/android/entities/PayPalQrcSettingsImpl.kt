/*
 * Internal data class backing PayPalQrcSettings, compared by its flag values.
 */
package com.torlatro.android.entities

internal data class PayPalQrcSettingsImpl(
    override val isEnabled: Boolean,
    override val isCheckoutEnabled: Boolean,
    override val isActivated: Boolean
) : PayPalQrcSettings
