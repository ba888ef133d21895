package com.torlatro.android.entities

interface VenmoQrcSettings {
    val isEnabled: Boolean
    val isCheckoutEnabled: Boolean

    companion object : (Boolean, Boolean) -> VenmoQrcSettings {
        override operator fun invoke(isEnabled: Boolean, isCheckoutEnabled: Boolean): VenmoQrcSettings =
            VenmoQrcSettingsImpl(isEnabled, isCheckoutEnabled)
    }
}

internal data class VenmoQrcSettingsImpl(
    override val isEnabled: Boolean,
    override val isCheckoutEnabled: Boolean,
) : VenmoQrcSettings
