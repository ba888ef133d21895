/*
 * Internal data class backing KeyInSettings, compared by its three flag values.
 */
package com.torlatro.android.entities

internal data class KeyInSettingsImpl(
    override val isEnabled: Boolean,
    override val isCheckoutEnabled: Boolean,
    override val isActivated: Boolean
) : KeyInSettings
