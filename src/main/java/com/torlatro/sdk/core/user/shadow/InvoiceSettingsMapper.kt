/*
 * Converts a decoded invoice settings record into the app entity.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.InvoiceSettings

internal class InvoiceSettingsMapper {
    /**
     * Null flags become false, so an absent key yields false.
     */
    fun map(from: InvoiceSettingsDto): InvoiceSettings =
        InvoiceSettings.invoke(
            from.isEnabled ?: false,
            from.isCheckoutEnabled ?: false,
        )
}
