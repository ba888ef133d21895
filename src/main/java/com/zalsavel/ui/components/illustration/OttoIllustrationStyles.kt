/*
 * Pairs each style's XML integer value with the style resource used to theme the drawable.
 */
package com.zalsavel.ui.components.illustration

import com.torlatro.sdk.R

enum class OttoIllustrationStyles(val value: Int, val styleRes: Int) {
    DEFAULT(0, R.style.OttoIllustrationImageColorKeysStyle_Default),
    MAGNETIC(1, R.style.OttoIllustrationImageColorKeysStyle_Magnetic),
    LILAC(2, R.style.OttoIllustrationImageColorKeysStyle_Lilac),
    TURMERIC(3, R.style.OttoIllustrationImageColorKeysStyle_Turmeric),
    MINT(4, R.style.OttoIllustrationImageColorKeysStyle_Mint),
    SALMON(5, R.style.OttoIllustrationImageColorKeysStyle_Salmon);

    companion object {
        /**
         * This is a linear scan with a DEFAULT fallback: 3 gives TURMERIC, while 9 or -1 gives
         * DEFAULT.
         */
        fun findByValue(value: Int): OttoIllustrationStyles =
            values().firstOrNull { it.value == value } ?: DEFAULT
    }
}
