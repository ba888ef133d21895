/*
 * Builds a plain-text table whose columns are padded to the widest value seen in each, rendered by
 * toString.
 */
package com.landavik.digitax.core.util

class TextFormatter {

    val maxSizes = mutableMapOf<Int, Int>()
    val row = mutableListOf<List<String>>()

    fun addRow(vararg values: String) {
        row += values.toList()
        values.forEachIndexed { index, value ->
            if (maxSizes.getOrDefault(index, 0) < value.length) {
                maxSizes[index] = value.length
            }
        }
    }

    /**
     * This row's width is not tracked, yet toString still pads it to column 0's width.
     */
    fun addString(value: String) {
        row += listOf(value)
    }

    override fun toString(): String = buildString {
        append('\n')
        row.forEach { cols ->
            cols.forEachIndexed { index, value ->
                append(value.padEnd(maxSizes[index] ?: 0))
            }
            append('\n')
        }
    }
}
