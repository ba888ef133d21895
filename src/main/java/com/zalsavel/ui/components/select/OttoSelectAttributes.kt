/*
 * Copies the OttoSelect styleable attributes out of a TypedArray into plain mutable properties,
 * once, inside the constructor. The TypedArray is recycled when reading ends, so the caller must
 * not use it after building this object. An attribute that is missing keeps its default: false for
 * the flags, null for the texts, and SINGLE for the select type.
 */
package com.zalsavel.ui.components.select

import android.content.res.TypedArray

import com.torlatro.sdk.R

class OttoSelectAttributes(val attrsTypedArray: TypedArray) {

    var selectType = OttoSelectType.SINGLE
    var isSmall = false
    var requestFocus = false
    var isDisabled = false
    var placeHolderText: String? = null
    var hintText: String? = null
    var helperText: CharSequence? = null
    var multiCtaText: String? = null
    var contentDescription: String? = null
    var navigationIconContentDescription: String? = null
    var ctaContentDescription: String? = null

    init {
        // The finally block recycles the array even if a read throws, so a failed construction
        // still releases it.
        try {
            isSmall = attrsTypedArray.getBoolean(
                R.styleable.OttoSelect_sc_useSmall, false
            )

            requestFocus = attrsTypedArray.getBoolean(
                R.styleable.OttoSelect_sc_requestFocus, false
            )

            isDisabled = attrsTypedArray.getBoolean(
                R.styleable.OttoSelect_sc_disabled, false
            )

            placeHolderText = attrsTypedArray.getString(
                R.styleable.OttoSelect_sc_placeholder
            )

            hintText = attrsTypedArray.getString(
                R.styleable.OttoSelect_sc_label
            )

            // getString returns a String, which is stored here as a CharSequence.
            helperText = attrsTypedArray.getString(
                R.styleable.OttoSelect_sc_helperText
            )

            multiCtaText = attrsTypedArray.getString(
                R.styleable.OttoSelect_sc_multiCtaText
            )

            // The fallback passed to getInt is the current selectType's value, so a layout without
            // sc_type goes through findByValue with SINGLE's value.
            selectType = OttoSelectType.findByValue(
                attrsTypedArray.getInt(
                    R.styleable.OttoSelect_sc_type,
                    selectType.value
                )
            )

            contentDescription = attrsTypedArray.getString(
                R.styleable.OttoSelect_sc_contentDescription
            )

            navigationIconContentDescription = attrsTypedArray.getString(
                R.styleable.OttoSelect_sc_navigationIconContentDescription
            )

            ctaContentDescription = attrsTypedArray.getString(
                R.styleable.OttoSelect_sc_ctaContentDescription
            )
        } finally {
            attrsTypedArray.recycle()
        }
    }
}
