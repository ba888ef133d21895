/*
 * A vertical LinearLayout that attaches one shared check listener to each direct
 * RadiobuttonComponent child as it is added.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * Holds radio buttons of which at most one is checked: checking one unchecks the others.
 */
class RadiobuttonGroupComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Acts only on a check. If unchecking the others reports back here, the false value makes the
     * call a no-op, so the chain stops.
     */
    private val listener = SelectControlComponent.OnCheckedChangeListener { view, isChecked ->
        if (isChecked) radiobuttons().filter { it !== view && it.isChecked }.forEach { it.isChecked = false }
    }

    init {
        orientation = VERTICAL
    }

    /**
     * All addView overloads end in this one, so children from XML and from code both get the
     * listener. Other view types are ignored.
     */
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
        (child as? RadiobuttonComponent)?.addOnCheckChangeListener(listener)
    }

    /**
     * The checked radio button, if any.
     */
    val checkedRadiobutton: RadiobuttonComponent?
        get() = radiobuttons().firstOrNull { it.isChecked }

    /**
     * Only direct children are seen; radio buttons nested inside another layout are not.
     */
    private fun radiobuttons() = (0 until childCount).mapNotNull { getChildAt(it) as? RadiobuttonComponent }
}
