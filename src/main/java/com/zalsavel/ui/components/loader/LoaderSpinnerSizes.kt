/*
 * Maps the integer spinner-size attribute to a size, falling back to medium for unknown values.
 */
package com.zalsavel.ui.components.loader

enum class LoaderSpinnerSizes(val value: Int) {
    SIZE_SMALL(0),
    SIZE_MEDIUM(1),
    SIZE_LARGE(2);

    companion object {
        fun findByValue(value: Int): LoaderSpinnerSizes = values().find { it.value == value } ?: SIZE_MEDIUM
    }
}
