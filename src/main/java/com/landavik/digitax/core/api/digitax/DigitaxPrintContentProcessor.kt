/*
 * Encodes print content into a flat byte list of character bytes plus font-change and line-end
 * control bytes. writeText wraps text to the width of the requested font size and pads each line
 * to that width. When the size differs from currentFontSize, it first emits a font-change byte,
 * then maps characters to bytes and turns any byte outside the accepted ranges into a space.
 * lastWrittenColumnNumber and currentFontSize carry state between calls, and writeNewLine and
 * later font changes use them to decide whether an END_LINE byte is still needed. Results are read
 * through data, dataWithEndOfPrint or dataWithFeedMargin.
 */
package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.printer.PrintContent
import com.landavik.digitax.core.printer.PrintContent.Alignment
import com.landavik.digitax.core.printer.PrintContent.Context
import com.landavik.digitax.core.printer.PrintContent.FontSize
import com.landavik.digitax.core.printer.PrintContent.Options
import com.landavik.digitax.core.printer.PrintContent.Processor
import com.landavik.digitax.core.util.linesWithWrapping
import com.landavik.digitax.core.util.padCenter

internal class DigitaxPrintContentProcessor : Processor {

    /**
     * Length of the last line written, and 0 after a new line. When it equals the current line
     * width, that line filled the row and writeNewLine adds no END_LINE.
     */
    private var lastWrittenColumnNumber = 0
    /**
     * Starts as Large, so a first write in Large emits no font-change byte, while any other size
     * does.
     */
    private var currentFontSize = FontSize.Large
    /**
     * Small and Medium give 48 characters per line, and Large and XLarge give 24.
     */
    private fun getLineLength(fontSize: FontSize): Int = when (fontSize) {
        FontSize.Small, FontSize.Medium -> LINE_CHARS_SMALL_FONT
        FontSize.Large, FontSize.XLarge -> LINE_CHARS_LARGE_FONT
    }

    private fun getLineLength(context: Context): Int = getLineLength(context.fontSize)

    private val _data = mutableListOf<Byte>()
    val data: List<Byte> get() = _data

    /**
     * Appends END_LAST_LINE to a new list and leaves _data unchanged, so writing can continue
     * afterwards.
     */
    val dataWithEndOfPrint get() = _data + END_LAST_LINE

    /**
     * Counts END_LINE bytes plus one, so an empty buffer reports 1.
     */
    val lineCount: Int
        get() {
            var lines = 0
            _data.forEach {
                if (it == END_LINE) {
                    lines = lines.inc()
                }
            }
            return lines.inc()
        }

    /**
     * With BOTTOM_FEED_LINES = 1 this adds four bytes: END_LINE, the double-height font byte,
     * another END_LINE, then END_LAST_LINE; currentFontSize is not updated here.
     */
    val dataWithFeedMargin: List<Byte>
        get() = _data +
                END_LINE +
                NORMAL_CHAR_DOUBLE_HEIGHT +
                listOf(END_LINE).let {
                    val list = it
                    val l = mutableListOf<Byte>()
                    for (i in 0 until BOTTOM_FEED_LINES)
                        l += list
                    l
                } + END_LAST_LINE

    override fun writeText(text: String, context: Context) {
        if (text.isEmpty()) {
            return
        }

        // The font-change step runs before lastWrittenColumnNumber is updated, because it needs
        // the previous line's length to decide whether to close that line. Example: in Large font
        // with left alignment, "Total" becomes "Total" plus 19 spaces, 24 characters.
        val lines = text.linesWithWrapping(getLineLength(context))
            .aligned(context.alignment, getLineLength(context))
            .addFontChangeBytesIfNeeded(context.fontSize)

        // Padding makes a last line within the width exactly the width, 24 in Large, and then the
        // next writeNewLine adds nothing.
        lastWrittenColumnNumber = lines.lastOrNull()?.length ?: 0

        // Wrapped lines are joined with no END_LINE between them. An unmapped character is sent as
        // the low byte of its code, and any result outside isValidRange becomes a space.
        lines.text(context.fontSize).run {
            _data += map { CHAR_MAPPER[it] ?: it.code.toByte() }.map { byte ->
                if (isValidRange(byte)) {
                    byte
                } else {
                    SPACE
                }
            }
        }
    }

    override fun writeNewLine() {
        // Compares against currentFontSize, which writeText has already switched to the size of
        // the latest text.
        if (lastWrittenColumnNumber < getLineLength(currentFontSize)) {
            _data += END_LINE
        }
        lastWrittenColumnNumber = 0
    }

    /**
     * 48 dashes exactly fill a Small line, so a following writeNewLine adds no END_LINE; the Small
     * font byte is emitted first if the size differs.
     */
    override fun writeDivider() {
        writeText(
            text = "-".repeat(LINE_CHARS_SMALL_FONT),
            context = PrintContent.defaultContext.setOptions(Options(fontSize = FontSize.Small))
        )
    }

    private fun List<String>.aligned(alignment: Alignment, lineLength: Int): List<String> =
        when (alignment) {
            Alignment.Left -> map { it.padEnd(lineLength) }
            Alignment.Center -> map { it.padCenter(lineLength) }
            Alignment.Right -> map { it.padStart(lineLength) }
        }

    /**
     * Returns the list unchanged; its effect is on _data and currentFontSize.
     */
    private fun List<String>.addFontChangeBytesIfNeeded(fontSize: FontSize): List<String> {
        if (currentFontSize != fontSize) {
            val fontChangeByte = when (fontSize) {
                FontSize.Small -> SMALL_CHAR_SINGLE_HEIGHT
                FontSize.Medium -> SMALL_CHAR_DOUBLE_HEIGHT
                FontSize.Large -> NORMAL_CHAR_SINGLE_HEIGHT
                FontSize.XLarge -> NORMAL_CHAR_DOUBLE_HEIGHT
            }
            // Close the previous line if it was left partially filled in the old font size
            if (_data.isNotEmpty() && lastWrittenColumnNumber != 0 && lastWrittenColumnNumber != getLineLength(currentFontSize)) {
                _data += END_LINE
            }
            _data += fontChangeByte
            currentFontSize = fontSize
        }
        return this
    }

    private fun List<String>.text(fontSize: FontSize): String = joinToString("")

    /**
     * Accepts 32 to 126, unsigned 128 to 135 (the four font bytes and the mapped values 132 to
     * 135), and END_LINE.
     */
    private fun isValidRange(byte: Byte): Boolean =
        byte in 32 until 127 ||
                (byte.toInt() and 0xFF) in 132 until 136 ||
                (byte.toInt() and 0xFF) in 128 until 132 ||
                byte == END_LINE

    companion object {
        private const val TAG = "DigitaxPrintContProc"

        private const val BOTTOM_FEED_LINES = 1

        private const val LINE_CHARS_SMALL_FONT = 48
        private const val LINE_CHARS_LARGE_FONT = 24

        private const val SMALL_CHAR_SINGLE_HEIGHT: Byte = -126 // 0x82
        private const val SMALL_CHAR_DOUBLE_HEIGHT: Byte = -125 // 0x83
        private const val NORMAL_CHAR_SINGLE_HEIGHT: Byte = -128 // 0x80
        private const val NORMAL_CHAR_DOUBLE_HEIGHT: Byte = -127 // 0x81

        private const val SPACE: Byte = 32 // 0x20
        private const val END_LINE: Byte = 12 // 0x0C
        private const val END_LAST_LINE: Byte = 13 // 0x0D

        /**
         * Listed characters are sent as the given byte instead of their own code; '_' itself maps
         * to a space.
         */
        private val CHAR_MAPPER = mapOf(
            'ö' to '\\'.code.toByte(),
            'Ö' to '^'.code.toByte(),
            'ä' to '_'.code.toByte(),
            'Ä' to '{'.code.toByte(),
            '€' to '|'.code.toByte(),
            'å' to '}'.code.toByte(),
            'Å' to '~'.code.toByte(),
            'é' to 132.toByte(),
            'É' to 133.toByte(),
            'ü' to 134.toByte(),
            'Ü' to 135.toByte(),
            '_' to ' '.code.toByte(),
        )
    }
}
