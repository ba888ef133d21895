/*
 * Maps the deprecated message type to its XML integer value, and findByValue returns STATIC for
 * any unmatched value such as 2.
 */
package com.zalsavel.ui.components.message

@Deprecated(
    message = "There is no longer design differences for this component. " +
        "Setting component type will not affect component design or behavior",
)
enum class OttoMessageComponentTypes(val value: Int) {
    STATIC(0),
    INTERACTIVE(1);

    companion object {
        infix fun findByValue(value: Int) = values().firstOrNull { it.value == value } ?: STATIC
    }
}
