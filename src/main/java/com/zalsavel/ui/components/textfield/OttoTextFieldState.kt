/*
 * Four text field states with fixed integer codes; unknown codes map to DEFAULT.
 */
package com.zalsavel.ui.components.textfield

enum class OttoTextFieldState(val value: Int) {
    DEFAULT(0),
    DISABLED(1),
    ERROR(2),
    SUCCESS(3);

    companion object {
        fun findByValue(value: Int) = values().firstOrNull { it.value == value } ?: DEFAULT
    }
}
