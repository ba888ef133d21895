/*
 * Extension helpers on a theme that each resolve one attribute. Each one obtains a one-entry
 * styled-attribute array, reads index 0 with a fallback, and recycles the array before it returns
 * the value.
 */
package com.torlatro.sdk.feature.tipping.ui.utils

import android.content.res.Resources
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.RequiresApi

/**
 * The default is returned when the theme does not define the attribute or its value is not a
 * color.
 */
@RequiresApi(21)
@ColorInt
internal fun Resources.Theme.obtainColor(
        @AttrRes
        attrRes: Int,
        defValue: Int
) = obtainStyledAttributes(intArrayOf(attrRes))
        .run {
            val color = getColor(0, defValue)
            recycle()
            color
        }


@RequiresApi(21)
internal fun Resources.Theme.obtainDimension(
        @AttrRes
        attrRes: Int,
        defValue: Float
) = obtainStyledAttributes(intArrayOf(attrRes))
        .run {
            val dimension = getDimension(0, defValue)
            recycle()
            dimension
        }

/**
 * -1 marks a missing resource, so an unresolved attribute gives null rather than an id.
 */
internal fun Resources.Theme.obtainResourceId(@AttrRes attrRes: Int) = obtainStyledAttributes(intArrayOf(attrRes))
        .run {
            val resId = getResourceId(0, -1)
            recycle()
            resId
        }
        .takeIf { it != -1 }


/**
 * The default is returned when the theme does not set the attribute.
 */
internal fun Resources.Theme.obtainBoolean(@AttrRes attrRes: Int, defValue: Boolean): Boolean {
    val typedArray = obtainStyledAttributes(intArrayOf(attrRes))
    val boolValue = typedArray.getBoolean(0, defValue)
    typedArray.recycle()
    return boolValue
}
