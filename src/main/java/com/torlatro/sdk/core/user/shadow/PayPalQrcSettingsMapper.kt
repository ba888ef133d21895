/*
 * Turns decoded PayPal Qrc flags into the PayPalQrcSettings entity, reading each missing flag as
 * false.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.PayPalQrcSettings

internal class PayPalQrcSettingsMapper {

    fun map(from: PayPalQrcSettingsDto): PayPalQrcSettings {
        // A DTO with only activated = true gives false, false, true.
        return PayPalQrcSettings.invoke(
            isEnabled = from.isEnabled ?: false,
            isCheckoutEnabled = from.isCheckoutEnabled ?: false,
            isActivated = from.isActivated ?: false,
        )
    }
}
