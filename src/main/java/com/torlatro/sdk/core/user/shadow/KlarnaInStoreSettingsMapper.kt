/*
 * Turns the decoded flags into a KlarnaInStoreSettings, keeping their order.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.KlarnaInStoreSettings

internal class KlarnaInStoreSettingsMapper {
    /**
     * Any null flag is passed on as false.
     */
    fun map(from: KlarnaInStoreSettingsDto) = KlarnaInStoreSettings.invoke(
        from.isEnabled ?: false,
        from.isCheckoutEnabled ?: false,
        from.isActivated ?: false,
    )
}
