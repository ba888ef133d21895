/*
 * Maps integer attribute values to empty-state image sizes, and any unmatched value falls back to
 * SIZE_DEFAULT.
 */
package com.zalsavel.ui.components.emptystate

enum class EmptyStateImageSizes(val value: Int) {
    SIZE_SMALL(0x00),
    SIZE_MEDIUM(0x01),
    SIZE_LARGE(0x02),
    SIZE_DEFAULT(0x3);

    companion object {
        fun findByValue(value: Int): EmptyStateImageSizes {
            return values().find { it.value == value } ?: SIZE_DEFAULT
        }
    }
}
