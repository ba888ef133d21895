/*
 * Maps each message style to its XML integer value, background drawable, icon color and default
 * leading icon; the attribute parser uses the icon as a fallback.
 */
package com.zalsavel.ui.components.message

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.torlatro.sdk.R

enum class OttoMessageComponentStyles(val value: Int, @DrawableRes val background: Int, @ColorRes val iconColor: Int, @DrawableRes val defaultLeadingIcon: Int) {
    DEFAULT(0, R.drawable.background_corner_radius_medium_default, R.color.iconDefault, R.drawable.otto_icon_circles_info_filled_m),
    INFO(1, R.drawable.background_corner_radius_medium_info, R.color.iconInfo, R.drawable.otto_icon_circles_info_filled_m),
    SUCCESS(2, R.drawable.background_corner_radius_medium_success, R.color.iconSuccessSmall, R.drawable.otto_icon_circles_circle_tick_filled_m),
    WARNING(3, R.drawable.background_corner_radius_medium_warning, R.color.iconWarningSmall, R.drawable.otto_icon_circles_warning_filled_m),
    ERROR(4, R.drawable.background_corner_radius_medium_error, R.color.iconErrorSmall, R.drawable.otto_icon_symbols_error_filled_m);

    companion object {
        /**
         * Returns the first constant whose value matches; unmatched input such as 7 or -1 yields
         * DEFAULT rather than null.
         */
        infix fun findByValue(value: Int) = values().firstOrNull { it.value == value } ?: DEFAULT
    }
}
