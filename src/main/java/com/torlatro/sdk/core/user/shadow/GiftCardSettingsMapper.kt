/*
 * Maps GiftCardSettingsDto to GiftCardSettings and turns each null flag into false, so an absent
 * key yields false.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.GiftCardSettings

class GiftCardSettingsMapper {

    fun map(from: GiftCardSettingsDto): GiftCardSettings = GiftCardSettings(
        isEnabled = from.isEnabled ?: false,
        isCheckoutEnabled = from.isCheckoutEnabled ?: false
    )
}
