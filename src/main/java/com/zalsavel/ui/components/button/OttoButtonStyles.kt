/*
 * Each constant bundles six resource ids for one button look: background, text, stroke, ripple and
 * icon colours, then stroke width, in that constructor order.
 */
package com.zalsavel.ui.components.button

import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import com.torlatro.sdk.R

/**
 * The colours of each button style; the XML attribute b_style picks one by ordinal.
 */
enum class OttoButtonStyles(
    @ColorRes val backgroundTint: Int,
    @ColorRes val textColor: Int,
    @ColorRes val strokeColor: Int,
    @ColorRes val rippleColor: Int,
    @ColorRes val iconTint: Int,
    @DimenRes val strokeWidth: Int,
) {
    /**
     * Every entry uses the same ripple colour and tints its icon with its text colour. Only
     * SECONDARY has a visible border; the others give the stroke their background colour and the
     * no-width dimension. Because the layout attribute selects by ordinal, inserting or reordering
     * entries changes what existing layouts receive.
     */
    PRIMARY(R.color.button_primary_background, R.color.button_primary_text, R.color.button_primary_background, R.color.button_ripple, R.color.button_primary_text, R.dimen.button_stroke_width_none),
    SECONDARY(R.color.button_secondary_background, R.color.button_secondary_text, R.color.button_secondary_border, R.color.button_ripple, R.color.button_secondary_text, R.dimen.button_stroke_width),
    DESTRUCTIVE(R.color.button_destructive_background, R.color.button_primary_text, R.color.button_destructive_background, R.color.button_ripple, R.color.button_primary_text, R.dimen.button_stroke_width_none),
    INLINE(R.color.button_inline_background, R.color.button_secondary_text, R.color.button_inline_background, R.color.button_ripple, R.color.button_secondary_text, R.dimen.button_stroke_width_none),
    INLINE_DESTRUCTIVE(R.color.button_inline_background, R.color.button_destructive_text, R.color.button_inline_background, R.color.button_ripple, R.color.button_destructive_text, R.dimen.button_stroke_width_none),
}
