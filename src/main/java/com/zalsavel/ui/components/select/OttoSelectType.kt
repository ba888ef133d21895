/*
 * Lists the select modes, each with a fixed int value; findByValue falls back to SINGLE for
 * unknown values.
 */
package com.zalsavel.ui.components.select

enum class OttoSelectType(val value: Int) {
    SINGLE(0),
    SINGLE_RADIO_BUTTON(1),
    MULTIPLE(2);

    companion object {
        fun findByValue(value: Int): OttoSelectType {
            return values().find { it.value == value } ?: SINGLE
        }
    }
}
