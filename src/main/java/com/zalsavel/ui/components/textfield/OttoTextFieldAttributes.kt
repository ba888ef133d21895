/*
 * Reads a text field's flags, icons, descriptions, texts, input type and state from the TypedArray
 * in the constructor and keeps them as properties. The array is recycled in a finally block. Only
 * the two icon ids are var, so code can swap icons after the layout values are read.
 */
package com.zalsavel.ui.components.textfield

import android.content.res.TypedArray
import com.torlatro.sdk.R

/**
 * The layout attributes of a text field; the array is recycled once read.
 */
class OttoTextFieldAttributes(typedArray: TypedArray) {
    val sensitiveData: Boolean
    val sandboxMode: Boolean
    val isSmall: Boolean
    val enableClearButton: Boolean
    val disabled: Boolean
    val requestFocus: Boolean
    /**
     * Icon ids are 0 when the layout sets no icon.
     */
    var leftIconResId: Int
    var rightIconResId: Int
    /**
     * Text properties are null when their attribute is absent.
     */
    val leftIconDescription: String?
    val rightIconDescription: String?
    val clearIconDescription: String?
    val showPasswordIconDescription: String?
    val hidePasswordIconDescription: String?
    val tfcContentDescription: String?
    val helperText: String?
    val textValue: String?
    val placeHolderText: String?
    val inputType: Int
    val hintText: String?
    val textFieldState: OttoTextFieldState

    init {
        try {
            sensitiveData = typedArray.getBoolean(R.styleable.OttoTextField_tfc_sensitiveData, false)
            // Some property and attribute names differ: sandboxMode reads tfc_sandbox and isSmall
            // reads tfc_useSmall.
            sandboxMode = typedArray.getBoolean(R.styleable.OttoTextField_tfc_sandbox, false)
            isSmall = typedArray.getBoolean(R.styleable.OttoTextField_tfc_useSmall, false)
            enableClearButton = typedArray.getBoolean(R.styleable.OttoTextField_tfc_enableClearButton, false)
            disabled = typedArray.getBoolean(R.styleable.OttoTextField_tfc_disabled, false)
            requestFocus = typedArray.getBoolean(R.styleable.OttoTextField_tfc_requestFocus, false)
            leftIconResId = typedArray.getResourceId(R.styleable.OttoTextField_tfc_leftIcon, 0)
            rightIconResId = typedArray.getResourceId(R.styleable.OttoTextField_tfc_rightIcon, 0)
            leftIconDescription = typedArray.getString(R.styleable.OttoTextField_tfc_leftIcon_description)
            rightIconDescription = typedArray.getString(R.styleable.OttoTextField_tfc_rightIcon_description)
            clearIconDescription = typedArray.getString(R.styleable.OttoTextField_tfc_clearIcon_description)
            showPasswordIconDescription = typedArray.getString(R.styleable.OttoTextField_tfc_showPasswordIcon_description)
            hidePasswordIconDescription = typedArray.getString(R.styleable.OttoTextField_tfc_hidePasswordIcon_description)
            tfcContentDescription = typedArray.getString(R.styleable.OttoTextField_tfc_contentDescription)
            helperText = typedArray.getString(R.styleable.OttoTextField_tfc_helperText)
            textValue = typedArray.getString(R.styleable.OttoTextField_tfc_textValue)
            placeHolderText = typedArray.getString(R.styleable.OttoTextField_tfc_placeholderText)
            inputType = typedArray.getInt(R.styleable.OttoTextField_tfc_inputType, 0)
            // The hint text comes from the tfc_label attribute.
            hintText = typedArray.getString(R.styleable.OttoTextField_tfc_label)
            // 0 is passed when tfc_state is unset, and findByValue in OttoTextFieldState decides
            // which state that gives.
            textFieldState = OttoTextFieldState.findByValue(typedArray.getInt(R.styleable.OttoTextField_tfc_state, 0))
        } finally {
            // Runs even if a read throws, so the array goes back to its pool in every case.
            typedArray.recycle()
        }
    }
}
