/*
 * Internal data class behind GiftCardSettings, whose equality and copy cover both flags.
 */
package com.torlatro.android.entities

internal data class GiftCardSettingsImpl(
    override val isEnabled: Boolean,
    override val isCheckoutEnabled: Boolean
) : GiftCardSettings
