/*
 * Reads an OttoMovie's m_anim and m_styles attributes, then recycles the TypedArray.
 */
package com.zalsavel.ui.components.movie

import android.content.res.TypedArray
import com.zalsavel.ui.components.illustration.OttoIllustrationStyles
import com.torlatro.sdk.R

data class OttoMovieAttr(val attrsTypedArray: TypedArray) {
    var anim: OttoMovieAnimations? = null
    var style: OttoIllustrationStyles = OttoIllustrationStyles.DEFAULT

    init {
        try {
            // The default -1 matches no ordinal, so a missing m_anim leaves anim null and nothing
            // plays.
            anim = OttoMovieAnimations.findByValue(attrsTypedArray.getInt(R.styleable.OttoMovie_m_anim, -0x1))
            style = OttoIllustrationStyles.findByValue(attrsTypedArray.getInt(R.styleable.OttoMovie_m_styles, style.ordinal))
        } finally {
            // The array is recycled even if a lookup throws, so it must not be used after
            // construction.
            attrsTypedArray.recycle()
        }
    }
}
