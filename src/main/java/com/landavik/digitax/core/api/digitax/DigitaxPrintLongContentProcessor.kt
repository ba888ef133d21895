/*
 * Collects print content as a list of string chunks instead of raw bytes. Each chunk starts with a
 * header built from the alignment and then holds one encoded block per writeText call. A new chunk
 * begins only when the header changes. The open chunk stays in dataChunk, and data returns the
 * finished chunks plus that open one without storing it. writeNewLine and writeDivider go through
 * writeText with the default context, so they can also start a new chunk.
 */
package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.printer.PrintContent

internal class DigitaxPrintLongContentProcessor : PrintContent.Processor {

    private val _data = mutableListOf<String>()
    val data get() = if (dataChunk.isEmpty()) _data else _data + dataChunk

    private var lastHeaderData: HeaderData? = null
    private var dataChunk: String = ""

    override fun writeText(text: String, context: PrintContent.Context) {
        val headerData = HeaderData.from(context)
        // HeaderData is a data class, so an equal alignment compares equal and continues the same
        // chunk; on the first call lastHeaderData is null, so a header is written.
        if (lastHeaderData != headerData) {
            if (dataChunk.isNotEmpty()) _data += dataChunk
            dataChunk = headerData.toData()
            lastHeaderData = headerData
        }
        dataChunk += TextBlockData(
            fontSize = context.fontSize,
            text = text
        ).toData()
    }

    override fun writeNewLine() {
        writeText(text = "\n", context = PrintContent.defaultContext)
    }

    override fun writeDivider() {
        writeText(text = "-".repeat(LINE_CHARS), context = PrintContent.defaultContext)
    }

    private data class HeaderData(
        val alignment: PrintContent.Alignment,
        val boxed: Boolean,
        val boxDivider: Byte,
    ) {

        /**
         * Appends the alignment code as a raw character, then the boxed flag inverted as a digit,
         * then boxDivider in decimal; with the values from from() that is the alignment character
         * followed by "10".
         */
        fun toData(): String = StringBuilder()
            .apply {
                append(
                    when (alignment) {
                        PrintContent.Alignment.Left -> 0
                        PrintContent.Alignment.Center -> 1
                        PrintContent.Alignment.Right -> 1
                    }.toChar()
                )
                append((if (boxed) 1 else 0) xor 1)
                append(boxDivider.toInt())
            }
            .toString()

        companion object {

            // Only alignment comes from the context; boxed and boxDivider are fixed.
            fun from(context: PrintContent.Context) = HeaderData(
                alignment = context.alignment,
                boxed = false,
                boxDivider = 0
            )
        }
    }

    private class TextBlockData(
        val fontSize: PrintContent.FontSize,
        val text: String,
    ) {

        /**
         * Example: Large font with text "Hi" gives "202Hi", which is the font digit, '0', the
         * decimal length, then the text; the length has no fixed width, so a 12-character text
         * gives "12".
         */
        fun toData(): String = StringBuilder()
            .apply {
                append(
                    when (fontSize) {
                        PrintContent.FontSize.Small -> '0'
                        PrintContent.FontSize.Medium -> '1'
                        PrintContent.FontSize.Large -> '2'
                        PrintContent.FontSize.XLarge -> '3'
                    }
                )
                append('0')
                append(text.length)
                append(text)
            }
            .toString()
    }

    companion object {

        /**
         * 0x12 is 18, the number of dashes in a divider.
         */
        private const val LINE_CHARS = 0x12
    }
}
