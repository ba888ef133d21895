/*
 * Reads the date picker's styled attributes into mutable fields once, at construction, and then
 * recycles the array. Type and state are mapped through each enum's findByValue from a stored
 * value rather than an ordinal, and the current field values SINGLE and DEFAULT serve as defaults
 * when the attribute is missing. Every text field stays null when its attribute is not set, so
 * callers must handle null hints, error text and content descriptions.
 */
package com.zalsavel.ui.components.datepicker

import android.content.res.TypedArray
import com.torlatro.sdk.R

class OttoDatePickerAttributes(val attrsTypedArray: TypedArray) {
    var datePickerType: OttoDatePickerType = OttoDatePickerType.SINGLE
    var datePickerState: OttoDatePickerState = OttoDatePickerState.DEFAULT
    var dueDateHintText: String? = null
    var deliveryDateHintText: String? = null
    var datePickerErrorText: String? = null
    var dueDateHintTextFieldContentDescription: String? = null
    var deliveryDateHintTextFieldContentDescription: String? = null
    var rightIconContentDescription: String? = null
    var groupContentDescription: String? = null

    init {
        attrsTypedArray.apply {
            try {
                // The default passed to getInt is the current enum's value, so a missing attribute
                // maps back to SINGLE through findByValue.
                datePickerType = OttoDatePickerType.findByValue(
                    getInt(
                        R.styleable.OttoDatePickerComponent_dp_type,
                        datePickerType.value
                    )
                )
                datePickerState = OttoDatePickerState.findByValue(
                    getInt(
                        R.styleable.OttoDatePickerComponent_dp_state,
                        datePickerState.value
                    )
                )
                // getString returns null when the attribute is absent, which leaves the hint unset
                // rather than empty.
                dueDateHintText =
                    getString(R.styleable.OttoDatePickerComponent_dp_dueDateHintTextField)
                deliveryDateHintText =
                    getString(
                        R.styleable.OttoDatePickerComponent_dp_deliveryDateHintTextField
                    )
                datePickerErrorText =
                    getString(R.styleable.OttoDatePickerComponent_dp_errorText)
                // These content descriptions are read as plain strings. None of them has a
                // fallback, so accessibility text exists only when the layout provides it.
                dueDateHintTextFieldContentDescription =
                    getString(
                        R.styleable.OttoDatePickerComponent_dp_dueDateHintTextFieldContentDescription
                    )
                deliveryDateHintTextFieldContentDescription =
                    getString(
                        R.styleable.OttoDatePickerComponent_dp_deliveryDateHintTextFieldContentDescription
                    )
                rightIconContentDescription =
                    getString(
                        R.styleable.OttoDatePickerComponent_dp_rightIconContentDescription
                    )
                groupContentDescription =
                    getString(R.styleable.OttoDatePickerComponent_dp_groupContentDescription)
            } finally {
                // Done in finally so the array is released even if a lookup throws; no field reads
                // it after this.
                recycle()
            }
        }
    }
}
