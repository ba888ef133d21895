/*
 * Holds the two flags as an immutable data class satisfying PaymentLinkSettings.
 */
package com.torlatro.android.entities

internal data class PaymentLinkSettingsImpl(
    override val isEnabled: Boolean,
    override val isCheckoutEnabled: Boolean
) : PaymentLinkSettings
