/*
 * Collects bytes for printed output. add maps text through CHAR_MAPPER, and each style setter
 * appends a style byte and sets currentLineWidth, which divider uses as its line length. toList
 * and toByteArray export the buffer, with an optional END_OF_TEXT byte, under a 2048-byte cap.
 * toListOfStrings rebuilds readable lines, wrapping at the width of the last style byte it has
 * passed.
 */
package com.landavik.digitax.core.api.digitax.model

import com.landavik.digitax.core.util.padCenter

class PrintingText() {

    private val buffer = mutableListOf<Byte>()

    var currentLineWidth: Int = NORMAL_CHAR_WIDTH
        private set

    companion object {
        const val NEW_LINE: Byte = 0x0C
        const val END_OF_TEXT: Byte = 0x0D
        const val SPACE: Byte = 0x20

        /**
         * These are written as negative literals because Kotlin's Byte is signed, and isStyle
         * treats exactly these four values as style bytes.
         */
        const val NORMAL_CHAR_SINGLE_HEIGHT: Byte = -0x80
        const val NORMAL_CHAR_DOUBLE_HEIGHT: Byte = -0x7F
        const val SMALL_CHAR_SINGLE_HEIGHT: Byte = -0x7E
        const val SMALL_CHAR_DOUBLE_HEIGHT: Byte = -0x7D

        const val SMALL_CHAR_WIDTH = 48
        const val NORMAL_CHAR_WIDTH = 24

        /**
         * add gives each character listed here a fixed byte, and any other character falls back to
         * its code truncated to one byte. toListOfStrings reverses the lookup, taking the first
         * entry whose value matches.
         */
        val CHAR_MAPPER = mapOf(
            '\n' to 0x0C.toByte(),
            '_' to 0x20.toByte(),
            'ö' to 0x5C.toByte(),
            'Ö' to 0x5E.toByte(),
            'ä' to 0x5F.toByte(),
            'Ä' to 0x7B.toByte(),
            '€' to 0x7C.toByte(),
            'å' to 0x7D.toByte(),
            'Å' to 0x7E.toByte(),
            'é' to 0x84.toByte(),
            'É' to 0x85.toByte(),
            'ü' to 0x86.toByte(),
            'Ü' to 0x87.toByte()
        )

        fun isValidRange(value: Int): Boolean {
            return value in 0x20..0x7E || value in 0x84..0x87
        }
    }

    /**
     * Property initializers run before this body, so the block works on an empty buffer and can
     * call add and the style setters.
     */
    constructor(block: PrintingText.() -> Unit) : this() {
        block()
    }

    fun add(text: String) {
        for (char in text) {
            val newCharacter = CHAR_MAPPER[char] ?: char.code.toByte()
            buffer.add(newCharacter)
        }
    }

    /**
     * The other buffer's bytes are copied, style bytes included, but this instance's
     * currentLineWidth stays unchanged.
     */
    fun add(otherText: PrintingText) {
        buffer.addAll(otherText.buffer)
    }

    fun newLine() {
        buffer.add(NEW_LINE)
    }

    fun divider(text: String = "") {
        add(text.padCenter(currentLineWidth, '-'))
    }

    fun setNormalCharSingleHeight() {
        buffer.add(NORMAL_CHAR_SINGLE_HEIGHT)
        currentLineWidth = NORMAL_CHAR_WIDTH
    }

    fun setNormalCharDoubleHeight() {
        buffer.add(NORMAL_CHAR_DOUBLE_HEIGHT)
        currentLineWidth = NORMAL_CHAR_WIDTH
    }

    fun setSmallCharSingleHeight() {
        buffer.add(SMALL_CHAR_SINGLE_HEIGHT)
        currentLineWidth = SMALL_CHAR_WIDTH
    }

    fun setSmallCharDoubleHeight() {
        buffer.add(SMALL_CHAR_DOUBLE_HEIGHT)
        currentLineWidth = SMALL_CHAR_WIDTH
    }

    /**
     * Each x becomes the decimal id, and the result goes through add; for id 12 the buffer gets
     * L12 eight times.
     */
    fun addImage(id: Int) {
        add("LxLxLxLxLxLxLxLx".replace("x", id.toString()))
    }

    @Throws(IllegalStateException::class)
    fun toByteArray(addEndOfTextMarker: Boolean = true): ByteArray {
        return toList(addEndOfTextMarker).toByteArray()
    }

    @Throws(IllegalStateException::class)
    fun toList(addEndOfTextMarker: Boolean = true): List<Byte> {
        val result = if (addEndOfTextMarker) {
            buffer + END_OF_TEXT
        } else {
            buffer
        }
        // The limit counts the END_OF_TEXT byte, so 2048 buffered bytes pass without the marker
        // but throw with it.
        if (result.size > 2048) {
            throw IllegalStateException("Too much to print, need to print in two sessions.")
        }
        return result
    }

    fun toListOfStrings(): List<String> {
        // Split buffer into lines
        val splitResult =
            mutableListOf<List<Byte>>()
        var lastLineBreak = 0
        // The scan starts at normal width whatever currentLineWidth is, and changes width only
        // when it reaches a style byte.
        var lineWidth = NORMAL_CHAR_WIDTH
        buffer.forEachIndexed { index: Int, byte: Byte ->
            when {
                byte == NEW_LINE -> {
                    splitResult.add(buffer.subList(lastLineBreak, index))
                    // Skipping the NEW_LINE byte keeps it out of every line, and two NEW_LINE
                    // bytes in a row yield an empty line.
                    lastLineBreak = index + 1
                }
                byte == SMALL_CHAR_SINGLE_HEIGHT || byte == SMALL_CHAR_DOUBLE_HEIGHT -> {
                    lineWidth = SMALL_CHAR_WIDTH
                }
                byte == NORMAL_CHAR_SINGLE_HEIGHT || byte == NORMAL_CHAR_DOUBLE_HEIGHT -> {
                    lineWidth = NORMAL_CHAR_WIDTH
                }
                else -> {
                    // A style byte at the start of a line takes no print width, so that line may
                    // hold one extra byte. At normal width with no leading style byte, the byte at
                    // index 24 closes the line buffer[0, 24) and then opens the next line.
                    val marginForStyleByte = if (buffer[lastLineBreak].isStyle()) 1 else 0
                    if (index - lastLineBreak == lineWidth + marginForStyleByte) {
                        splitResult.add(
                            buffer.subList(
                                lastLineBreak,
                                lastLineBreak + lineWidth + marginForStyleByte
                            )
                        )
                        lastLineBreak = index
                    }
                }
            }
        }
        // A trailing line is kept whenever bytes remain after the last break.
        if (buffer.size > lastLineBreak) {
            splitResult.add(buffer.subList(lastLineBreak, buffer.size))
        }

        return splitResult.map { lineBytes ->
            lineBytes.joinToString("") { byte: Byte ->
                when {
                    // Style bytes are dropped, and SPACE is matched before the reverse CHAR_MAPPER
                    // lookup, so it always decodes as a space.
                    byte.isStyle() -> ""
                    byte == SPACE -> " "
                    else -> CHAR_MAPPER.entries.firstOrNull { it.value == byte }?.key
                        ?: byte.toInt()
                            .toChar()
                }.toString()
            }
        }
    }

    private fun Byte.isStyle(): Boolean =
        this == SMALL_CHAR_DOUBLE_HEIGHT ||
                this == SMALL_CHAR_SINGLE_HEIGHT ||
                this == NORMAL_CHAR_DOUBLE_HEIGHT ||
                this == NORMAL_CHAR_SINGLE_HEIGHT
}
