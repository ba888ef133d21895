/*
 * Turns the button's styled attributes into a size type and a style, falling back to DEFAULT and
 * PRIMARY when an attribute is absent. Each value is used as an index into the enum's values(), so
 * XML integers must match the declaration order. An out-of-range value throws, but the finally
 * block still recycles the array.
 */
package com.zalsavel.ui.components.button

import android.content.res.TypedArray
import com.torlatro.sdk.R

data class OttoButtonAttr(val attrsTypedArray: TypedArray) {
    var type: OttoButtonTypes = OttoButtonTypes.DEFAULT
    var style: OttoButtonStyles = OttoButtonStyles.PRIMARY

    init {
        attrsTypedArray.apply {
            try {
                type =
                    OttoButtonTypes.values()[getInt(
                        R.styleable.OttoButton_b_type,
                        type.ordinal
                    )]
                style =
                    OttoButtonStyles.values()[getInt(
                        R.styleable.OttoButton_b_style,
                        style.ordinal
                    )]
            } finally {
                recycle()
            }
        }
    }
}
