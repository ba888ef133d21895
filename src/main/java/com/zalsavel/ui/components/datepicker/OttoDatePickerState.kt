/*
 * Maps the integers used in styled attributes to states; findByValue returns DEFAULT for unknown
 * numbers.
 */
package com.zalsavel.ui.components.datepicker

enum class OttoDatePickerState(val value: Int) {
    DEFAULT(0),
    SUCCESS(1),
    ERROR(2),
    DISABLED(3);

    companion object {
        fun findByValue(value: Int) = values().firstOrNull { it.value == value } ?: DEFAULT
    }
}
