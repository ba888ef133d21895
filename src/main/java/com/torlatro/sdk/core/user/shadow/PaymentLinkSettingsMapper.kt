/*
 * Turns decoded payment link flags into the PaymentLinkSettings entity, reading any null flag as
 * false.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.PaymentLinkSettings

internal class PaymentLinkSettingsMapper {

    fun map(from: PaymentLinkSettingsDto): PaymentLinkSettings {
        // An empty DTO gives both flags false.
        return PaymentLinkSettings.invoke(
            isEnabled = from.isEnabled ?: false,
            isCheckoutEnabled = from.isCheckoutEnabled ?: false
        )
    }
}
