/*
 * Converts command text to bytes: parseByteArrayString turns each two hex characters into one byte
 * and reports an odd length or a non-hex character as IOException.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import java.io.IOException

private const val COMMAND_PARSER_STATE_BYTE = 0
private const val COMMAND_PARSER_STATE_PARAMETER = 1

private const val COMMAND_BLOCK_TAG_HEX = 1
private const val COMMAND_BLOCK_TAG_PARAMETER = 2

private const val COMMAND_HEX = "HEX"
private const val COMMAND_PARAM_LENGTH = "FIXED_LENGTH"
private const val COMMAND_PARAMETERS = "PARAMETERS"
private const val COMMAND_HAS_CHECKSUM = "HAS_CHECKSUM"

private fun toNumber(c: Char) = when (c) {
    in '0'..'9' -> c - '0'
    in 'A'..'F' -> c - 'A' + 10
    in 'a'..'f' -> c - 'a' + 10
    else -> throw NumberFormatException("Character $c is not a HEX digit")
}

@Throws(IOException::class)
internal fun String.parseByteArrayString(
    offset: Int = 0,
    length: Int = this.length,
) = if (length % 2 != 0) {
    throw IOException("Wrong amount of chars in command [$this]")
} else {
    // Reads length/2 character pairs starting at offset, so only the window from offset to
    // offset+length is converted.
    try {
        (length / 2).let { count ->
            List(count) { idx ->
                val numIndex = idx * 2 + offset
                // The first character of each pair is the high nibble and both letter cases are
                // accepted, e.g. "1A" or "1a" gives 1*16+10 = 26.
                toNumber(this[numIndex]) * 0x10 + toNumber(this[numIndex + 1])
            }.foldIndexed(ByteArray(count)) { i, a, o -> a[i] = o.toByte(); a }
        }
    } catch (@Suppress("SwallowedException") e: NumberFormatException) {
        throw IOException("Command [$this] contains invalid character", e)
    }
}
