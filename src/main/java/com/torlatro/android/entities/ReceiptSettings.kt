/*
 * Declares three read-only receipt flags, and lets callers build an instance by calling the
 * companion like a function.
 */
package com.torlatro.android.entities

interface ReceiptSettings {

    val showLegalDisclaimer: Boolean

    val isEmailSuggestionsDisabled: Boolean

    val isPhoneSuggestionsDisabled: Boolean

    /**
     * Because the companion is a function type, ReceiptSettings(true, false, false) calls invoke
     * and returns the internal ReceiptSettingsImpl.
     */
    companion object : (Boolean, Boolean, Boolean) -> ReceiptSettings {
        override fun invoke(
            showLegalDisclaimer: Boolean,
            isEmailSuggestionsDisabled: Boolean,
            isPhoneSuggestionsDisabled: Boolean
        ): ReceiptSettings {
            // Named arguments keep the three same-typed Booleans from being swapped.
            return ReceiptSettingsImpl(
                showLegalDisclaimer = showLegalDisclaimer,
                isEmailSuggestionsDisabled = isEmailSuggestionsDisabled,
                isPhoneSuggestionsDisabled = isPhoneSuggestionsDisabled
            )
        }
    }
}
