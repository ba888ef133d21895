package com.zalsavel.android.serialization

import java.io.IOException

/**
 * Order matters: "null" first, then only exact "true"/"false", then Int before Double so "42"
 * stays an Int. "3000000000" overflows Int and becomes a Double; anything else stays a string.
 */
internal fun String.asJsonElement(): JsonElement = when {
    this == "null" -> JsonNull()
    this.toBooleanStrictOrNull() != null -> JsonPrimitive(this.toBoolean())
    this.toIntOrNull() != null -> JsonPrimitive(this.toInt())
    this.toDoubleOrNull() != null -> JsonPrimitive(this.toDouble())
    else -> JsonPrimitive(this)
}

// Returns a pair: parsed character and number of characters part of the escape sequence
// Assumes that the passed in char in [i] is the char AFTER the escape char "\":
// | i
// \n
// \uABCD
//
@Throws(IOException::class)
internal fun readEscapeCharacter(s: String, i: Int): Pair<Char, Int> {
    val r = s[i]
    return when (r) {
        't' -> '\t' to 1
        'b' -> '\b' to 1
        'n' -> '\n' to 1
        'r' -> '\r' to 1
        'f' -> '\u000C' to 1
        '\'', '"', '\\', '/', '\n' -> r to 1
        'u' -> {
            if (i + 4 > s.length - 1) throw JsonParseException(r, i, "Unterminated escape sequence")
            ((i + 1)..(i + 4)).fold('\u0000') { code, j ->
                var d = s[j].code
                // Shifts the value so far by one hex digit before adding the next: "00e9" folds 0,
                // 0, 0xe, 0xe9, and 5 counts 'u' plus four digits.
                val c = code.code shl 4 // 0 -> 00, 1 -> 10, 2 -> 20 etc.
                (c + when (d) {
                    in '0'.code..'9'.code -> d - '0'.code
                    in 'a'.code..'f'.code -> d - 'a'.code + 10
                    in 'A'.code..'F'.code -> d - 'A'.code + 10
                    else -> throw NumberFormatException("\\u${s.substring(i..i + 4)}")
                }).toChar()
            } to 5
        }
        else -> throw JsonParseException("Invalid escape sequence")
    }
}
