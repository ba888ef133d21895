/*
 * Reads a select control's label, two content descriptions and four flags from the TypedArray in
 * the constructor, inside a try whose finally recycles the array even if a read throws.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.res.TypedArray
import com.torlatro.sdk.R

/**
 * The layout attributes of a select control; the array is recycled once read.
 */
class SelectControlComponentAttributes(typedArray: TypedArray) {
    /**
     * Each string is null when its attribute is absent.
     */
    val label: String?
    val selectControlDefaultContentDescription: String?
    val selectControlErrorContentDescription: String?
    val error: Boolean
    val checked: Boolean
    val enabled: Boolean
    val clickable: Boolean

    init {
        try {
            label = typedArray.getString(R.styleable.SelectControlComponent_scc_label)
            selectControlDefaultContentDescription =
                typedArray.getString(R.styleable.SelectControlComponent_scc_defaultContentDescription)
            selectControlErrorContentDescription =
                typedArray.getString(R.styleable.SelectControlComponent_scc_errorContentDescription)
            // Omitted attributes leave error and checked off but enabled and clickable on, so a
            // control with no attributes set is usable.
            error = typedArray.getBoolean(R.styleable.SelectControlComponent_scc_error, false)
            checked = typedArray.getBoolean(R.styleable.SelectControlComponent_scc_checked, false)
            enabled = typedArray.getBoolean(R.styleable.SelectControlComponent_scc_enabled, true)
            clickable = typedArray.getBoolean(R.styleable.SelectControlComponent_scc_clickable, true)
        } finally {
            typedArray.recycle()
        }
    }
}
