/*
 * Four enums translate integer values, as read from layout attributes, into list item options.
 * Each findByValue scans its constants for a matching value and falls back to a default rather
 * than throwing.
 */
package com.zalsavel.ui.components.listitem

enum class ListItemTypes(val value: Int) {
    STATIC(0),
    INTERACTIVE(1);

    companion object {
        /**
         * An unknown value such as 7 gives STATIC; the other enums fall back to DEFAULT, MEDIUM
         * and CENTER.
         */
        fun findByValue(value: Int) = values().firstOrNull { it.value == value } ?: STATIC
    }
}

enum class ListItemHorizontalModes(val value: Int) {
    DEFAULT(0),
    AVERAGE(1),
    FLEXIBLE(2);

    companion object {
        fun findByValue(value: Int) = values().firstOrNull { it.value == value } ?: DEFAULT
    }
}

enum class ListItemIconSize(val value: Int) {
    SMALL(0),
    MEDIUM(1),
    LARGE(2);

    companion object {
        fun findByValue(value: Int) = values().firstOrNull { it.value == value } ?: MEDIUM
    }
}

enum class ListItemLeadingContainerAlignment(val value: Int) {
    TOP(0),
    CENTER(1),
    BOTTOM(2);

    companion object {
        fun findByValue(value: Int) = values().firstOrNull { it.value == value } ?: CENTER
    }
}
