/*
 * Reads the image and style integers from the view's attributes once, at construction, and maps
 * them to enums.
 */
package com.zalsavel.ui.components.illustration

import android.content.res.TypedArray
import com.torlatro.sdk.R

data class OttoIllustrationAttr(
    val attrsTypedArray: TypedArray
) {
    var image: OttoIllustrationImages? = null
    var style: OttoIllustrationStyles = OttoIllustrationStyles.DEFAULT

    init {
        try {
            // -1 stands for a missing attribute, and OttoIllustrationImages.findByValue decides
            // what that maps to.
            image =  OttoIllustrationImages.findByValue(
                attrsTypedArray.getInt(R.styleable.OttoIllustration_i_image, -1))
            style = OttoIllustrationStyles.findByValue(
                attrsTypedArray.getInt(R.styleable.OttoIllustration_i_styles, style.value))
        } finally {
            // The array is recycled even if a read throws, so it can't be reused afterwards.
            attrsTypedArray.recycle()
        }
    }
}
