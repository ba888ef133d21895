/*
 * Links each page style to a card color, a dot color and an illustration style. findByIndex wraps
 * any index by the number of styles, so page positions cycle through the styles in declaration
 * order.
 */
package com.zalsavel.ui.components.whatsnew

import androidx.annotation.ColorRes
import com.zalsavel.ui.components.illustration.OttoIllustrationStyles
import com.torlatro.sdk.R

enum class OttoWhatsNewStyles(
    @ColorRes val cardColor: Int,
    @ColorRes val dotColor: Int,
    val illustrationStyles: OttoIllustrationStyles
) {
    MAGNETIC(R.color.backgroundInfo, R.color.borderInfo, OttoIllustrationStyles.MAGNETIC),
    LILAC(R.color.backgroundHighlight, R.color.borderAction, OttoIllustrationStyles.LILAC),
    MINT(R.color.backgroundSuccess, R.color.borderSuccess, OttoIllustrationStyles.MINT),

    // also used as the fallback when findByValue finds no matching style
    DEFAULT(R.color.backgroundGroupedSecondary, R.color.borderForm, OttoIllustrationStyles.DEFAULT);

    companion object {
        /**
         * Matches on ordinal, so any value that matches none, such as -1 from findByIndex with a
         * negative index (-1 % 4 = -1), gives DEFAULT.
         */
        fun findByValue(value: Int) = values().firstOrNull { it.ordinal == value } ?: DEFAULT

        fun findByIndex(index: Int): OttoWhatsNewStyles {
            return findByValue(index % OttoWhatsNewStyles.values().size)
        }
    }
}
