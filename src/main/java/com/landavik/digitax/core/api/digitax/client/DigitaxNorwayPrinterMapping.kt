/*
 * Maps between printer codes for Nordic letters, €, £ and _ and their Unicode chars. Decoding
 * looks the code up in one table and falls back to the char with the same code. Encoding looks the
 * char up in a reverse table, falls back to the char's own code, and prints a space if the result
 * is outside the accepted ranges.
 */
package com.landavik.digitax.core.api.digitax.client

import android.annotation.SuppressLint

@SuppressLint("UseKtx")
@Suppress("SpellCheckingInspection")
class DigitaxNorwayPrinterMapping : DigitaxCharsetMapper {

    /**
     * Some chars have more than one code: € is 0x7C and 0x7F, Ä is 0x7B and 0x84, and _ is 0x92
     * and 0x93. Because of this, the reverse table has to pick a single code for each char.
     */
    private val printerCharacterMapper = mapOf(
        0x0C to 0x0A.toChar(),  // New line
        0x5C to 0xF6.toChar(),  // ö
        0x5E to 0xD6.toChar(),  // Ö
        0x5F to 0xE4.toChar(),  // ä
        0x7B to 0xC4.toChar(),  // Ä
        0x7C to 0x20AC.toChar(),// €
        0x7D to 0xE5.toChar(),  // å
        0x7E to 0xC5.toChar(),  // Å
        0x7F to 0x20AC.toChar(),// €
        0x84 to 0xC4.toChar(),  // Ä
        0x85 to 0xC5.toChar(),  // Å
        0x86 to 0xC6.toChar(),  // Æ
        0x87 to 0xC8.toChar(),  // È
        0x88 to 0xC9.toChar(),  // É
        0x89 to 0xE4.toChar(),  // ä
        0x8A to 0xE5.toChar(),  // å
        0x8B to 0xE6.toChar(),  // æ
        0x8C to 0xE8.toChar(),  // è
        0x8D to 0xE9.toChar(),  // é
        0x8E to 0xD8.toChar(),  // Ø
        0x8F to 0xF8.toChar(),  // ø
        0x90 to 0xDC.toChar(),  // Ü
        0x91 to 0xFC.toChar(),  // ü
        0x92 to '_',            // _
        0x93 to '_',            // _
        0x9C to 0xA3.toChar()   // £
    )

    /**
     * Underscore is sent as 0x92, because code 0x5F decodes as ä in the forward table.
     */
    private val printerCharacterMapperReversed = mapOf(
        0x0A.toChar() to 0x0C,  // New line
        0xF6.toChar() to 0x5C,  // ö
        0xD6.toChar() to 0x5E,  // Ö
        0xE4.toChar() to 0x5F,  // ä
        0xC4.toChar() to 0x7B,  // Ä
        0x20AC.toChar() to 0x7C,// €
        0xE5.toChar() to 0x7D,  // å
        0xC5.toChar() to 0x7E,  // Å
        0xC6.toChar() to 0x86,  // Æ
        0xC8.toChar() to 0x87,  // È
        0xC9.toChar() to 0x88,  // É
        0xE6.toChar() to 0x8B,  // æ
        0xE8.toChar() to 0x8C,  // è
        0xE9.toChar() to 0x8D,  // é
        0xD8.toChar() to 0x8E,  // Ø
        0xF8.toChar() to 0x8F,  // ø
        0xDC.toChar() to 0x90,  // Ü
        0xFC.toChar() to 0x91,  // ü
        '_' to 0x92,            // _
        0xA3.toChar() to 0x9C   // £
    )

    override fun mapTo(c: Char): Byte {
        // Example: 'ø' (0xF8) becomes 0x8F, which is inside 0x84..0x9C, so it is sent. 'ß' (0xDF)
        // has no entry and fails the range check, so it becomes a space.
        val code = printerCharacterMapperReversed[c] ?: c.code
        return if (isValidRange(code)) {
            // 0x8F becomes byte -113, and the decoder's 0xFF mask turns it back into 0x8F.
            code.toByte()
        } else {
            DigitaxCharsetMapper.SPACE
        }
    }

    override fun mapFrom(code: Int): Char {
        // Unlisted codes such as 0x41 decode to the char with the same code, 'A'.
        return printerCharacterMapper[code] ?: code.toChar()
    }

    override fun isValidRange(code: Int): Boolean {
        // 0x80..0x83 are left out, which are the font-height control bytes in
        // DigitaxCharsetMapper.
        return code == 0x0C || code in 0x20..0x7F || code in 0x84..0x9C
    }
}
