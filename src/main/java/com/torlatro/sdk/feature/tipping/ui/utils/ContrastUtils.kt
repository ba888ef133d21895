/*
 * Helpers that decide whether high-contrast styling applies, and that restyle an amount component
 * to match. The answer comes either from a theme attribute or from the accessibility mode.
 * applyTheme always restyles the amount value, and restyles the four currency text views only when
 * the caller passes true.
 */
package com.torlatro.sdk.feature.tipping.ui.utils

import android.content.res.Resources
import androidx.annotation.StyleRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.tipping.ui.R

/**
 * currencyTheme defaults to amountTheme, so one style covers both value and currency unless a
 * separate style is given.
 */
internal fun OttoTotalAmountComponent.applyTheme(
    isHighContrast: Boolean,
    @StyleRes amountTheme: Int,
    @StyleRes currencyTheme: Int = amountTheme
) {
    TextViewCompat.setTextAppearance(amountValueTextView, amountTheme)

    if (isHighContrast) {
        TextViewCompat.setTextAppearance(amountCurrencyTextViewLeft, currencyTheme)
        TextViewCompat.setTextAppearance(amountCurrencyTextViewRight, currencyTheme)
        // The two spacer views are fetched by id on every high-contrast call and get the same
        // style as the currency text.
        val amountCurrencyTextViewLeftSpace =
            findViewById<AppCompatTextView>(R.id.amount_currency_text_view_left_space)
        val amountCurrencyTextViewRightSpace =
            findViewById<AppCompatTextView>(R.id.amount_currency_text_view_right_space)
        TextViewCompat.setTextAppearance(amountCurrencyTextViewLeftSpace, currencyTheme)
        TextViewCompat.setTextAppearance(amountCurrencyTextViewRightSpace, currencyTheme)
    }
}

internal val Resources.Theme.isHighContrast: Boolean
    get() {
        // Passes false as the fallback value to obtainBoolean.
        return obtainBoolean(R.attr.contrast_is_high_contrast, false)
    }

/**
 * The receiver is nullable, so a null mode yields false instead of failing.
 */
internal val AccessibilityModeType?.isSpeechMode get() = this == AccessibilityModeType.Speech

/**
 * Speech mode also counts as high contrast; every other mode returns false.
 */
internal fun AccessibilityMode.isHighContrast(): Boolean {
    return this is AccessibilityMode.HighContrast || this is AccessibilityMode.SpeechMode
}
