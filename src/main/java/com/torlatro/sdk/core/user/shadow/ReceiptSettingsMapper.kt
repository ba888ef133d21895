/*
 * Converts a receipt settings DTO into the ReceiptSettings entity, filling in absent flags.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.ReceiptSettings

internal class ReceiptSettingsMapper {
    fun map(from: ReceiptSettingsDto): ReceiptSettings {
        // Each null flag becomes false, so a DTO with no flags set yields all three flags off.
        return ReceiptSettings(
            showLegalDisclaimer = from.showLegalDisclaimer ?: false,
            isEmailSuggestionsDisabled = from.isEmailSuggestionsDisabled ?: false,
            isPhoneSuggestionsDisabled = from.isPhoneSuggestionsDisabled ?: false
        )
    }
}
