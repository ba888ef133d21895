/*
 * Maps attribute integers to picker types; findByValue(5), for example, returns SINGLE.
 */
package com.zalsavel.ui.components.datepicker

enum class OttoDatePickerType(val value: Int) {
    SINGLE(0),
    RANGE(1);

    companion object {
        fun findByValue(value: Int) = values().firstOrNull { it.value == value } ?: SINGLE
    }
}
