/*
 * Converts a decoded key-in settings record into the app entity.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.KeyInSettings

internal class KeyInSettingsMapper {
    /**
     * Each of the three flags falls back to false when null, and they are passed in the order
     * enabled, checkout, activated.
     */
    fun map(from: KeyInSettingsDto): KeyInSettings =
        KeyInSettings.invoke(
            from.isEnabled ?: false,
            from.isCheckoutEnabled ?: false,
            from.isActivated ?: false,
        )
}
