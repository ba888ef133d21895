/*
 * Each size variant holds three dimension resource ids that OttoButton.setType applies: minimum
 * height, text size and line height. OttoButtonAttr selects the variant by ordinal (DEFAULT 0,
 * SMALL 1, COMPACT 2), so reordering the entries changes what the XML values mean.
 */
package com.zalsavel.ui.components.button

import androidx.annotation.DimenRes
import com.torlatro.sdk.R

enum class OttoButtonTypes(
    @DimenRes val minHeight: Int,
    @DimenRes val textSize: Int,
    @DimenRes val lineHeight: Int
) {
    DEFAULT(
        minHeight = R.dimen.button_min_height_default,
        textSize = R.dimen.button_text_size_default,
        lineHeight = R.dimen.button_line_height_default
    ),
    SMALL(
        minHeight = R.dimen.button_min_height_small,
        textSize = R.dimen.button_text_size_small,
        lineHeight = R.dimen.button_line_height_small
    ),
    COMPACT(
        minHeight = R.dimen.button_min_height_compact,
        textSize = R.dimen.button_text_size_compact,
        lineHeight = R.dimen.button_line_height_compact
    )
}
