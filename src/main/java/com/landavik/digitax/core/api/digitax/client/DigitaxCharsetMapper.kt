/*
 * Contract for converting between printer byte codes and chars, plus shared printer layout and
 * control-byte constants.
 */
package com.landavik.digitax.core.api.digitax.client

@Suppress("SpellCheckingInspection")
interface DigitaxCharsetMapper {
    /**
     * Implementations here expect an unsigned value 0..255; DigitaxPrinterCharset masks each byte
     * with 0xFF before calling.
     */
    fun mapFrom(code: Int): Char
    fun mapTo(c: Char): Byte
    fun isValidRange(code: Int): Boolean
    companion object {
        const val NORMAL_CHAR_WIDTH = 24
        const val SMALL_CHAR_WIDTH = 48
        const val LINE_CHARS_SMALL_FONT = 48
        const val LINE_CHARS_LARGE_FONT = 24
        const val END_OF_TEXT: Byte = 0x0D
        const val NEW_LINE: Byte = 0x0C
        const val SPACE: Byte = 0x20
        /**
         * Literals above 0x7F need toByte(), which keeps the bits, so 0x81 is stored as -127.
         */
        const val NORMAL_CHAR_DOUBLE_HEIGHT: Byte = 0x81.toByte()
        const val NORMAL_CHAR_SINGLE_HEIGHT: Byte = 0x80.toByte()
        const val SMALL_CHAR_DOUBLE_HEIGHT: Byte = 0x83.toByte()
        const val SMALL_CHAR_SINGLE_HEIGHT: Byte = 0x82.toByte()
    }
}
