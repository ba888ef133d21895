package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.R

/**
 * A select control with a round indicator. Tapping a checked radio button leaves it checked; a
 * [RadiobuttonGroupComponent] unchecks the others.
 */
open class RadiobuttonComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : SelectControlComponent(context, attrs, defStyleAttr) {

    init {
        getSelectControlIndicator().setImageDrawable(AnimatedVectorDrawableCompat.create(context, R.drawable.anim_radiobutton_indicator))
    }

    override fun toggle() {
        if (!isChecked) super.toggle()
    }
}
