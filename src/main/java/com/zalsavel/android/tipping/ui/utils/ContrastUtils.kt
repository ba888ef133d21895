/*
 * Helpers that decide whether speech or high-contrast accessibility is on and restyle a
 * total-amount component to match. The contrast flag comes from an AccessibilityMode or a theme
 * boolean, and applyTheme uses it with a theme text-appearance attribute.
 */
package com.zalsavel.android.tipping.ui.utils

import android.content.res.Resources
import android.util.TypedValue
import androidx.core.widget.TextViewCompat
import com.zalsavel.android.tipping.ui.R
import com.zalsavel.payments.android.payment.AccessibilityMode
import com.zalsavel.payments.android.readers.core.AccessibilityModeType
import com.zalsavel.payments.android.ui.util.obtainBoolean
import com.zalsavel.payments.android.ui.util.obtainResourceId
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent

internal fun AccessibilityModeType?.isSpeechMode(): Boolean =
    this == AccessibilityModeType.Speech

/**
 * Speech mode also counts as high contrast, so both variants return true and every other mode
 * returns false.
 */
internal fun AccessibilityMode.isHighContrast() =
    this is AccessibilityMode.HighContrast || this is AccessibilityMode.SpeechMode

/**
 * Reads a boolean theme attribute and falls back to false when the theme does not set it.
 */
internal fun Resources.Theme.isHighContrast() =
    obtainBoolean(R.attr.contrast_is_high_contrast, false)

internal fun OttoTotalAmountComponent.applyTheme(
    theme: Resources.Theme,
    isHighContrast: Boolean
) {
    val valueTextAppearance =
        theme.obtainResourceId(R.attr.contrast_textappearance_total_amount_value)
    // When the theme lacks this attribute, nothing is restyled, even if high contrast is
    // requested.
    if (valueTextAppearance != null) {
        TextViewCompat.setTextAppearance(
            amountValueTextView,
            valueTextAppearance
        )
        if (isHighContrast) {
            TextViewCompat.setTextAppearance(
                amountCurrencyTextViewLeft,
                valueTextAppearance
            )
            TextViewCompat.setTextAppearance(
                amountCurrencyTextViewRight,
                valueTextAppearance
            )
            // This runs after the appearance is applied, so the value view's pixel size wins and
            // both currency symbols match the digits.
            amountCurrencyTextViewLeft.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                amountValueTextView.textSize
            )
            amountCurrencyTextViewRight.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                amountValueTextView.textSize
            )
        }
    }
}
