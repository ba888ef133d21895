/*
 * Works like the Norway mapping but with a smaller Swedish table. It accepts 0x0C, 0x20..0x7E and
 * 0x84..0x87, and any other char is encoded as a space.
 */
package com.landavik.digitax.core.api.digitax.client

import android.annotation.SuppressLint

@SuppressLint("UseKtx")
@Suppress("SpellCheckingInspection")
class DigitaxSwedenPrinterMapping : DigitaxCharsetMapper {

    private val printerCharacterMapper = mapOf(
        0x0C to 0x0A.toChar(),  // New line
        0x5C to 0xF6.toChar(),  // ö
        0x5E to 0xD6.toChar(),  // Ö
        0x5F to 0xE4.toChar(),  // ä
        0x7B to 0xC4.toChar(),  // Ä
        0x7C to 0x20AC.toChar(),// €
        0x7D to 0xE5.toChar(),  // å
        0x7E to 0xC5.toChar(),  // Å
        0x84 to 0xE9.toChar(),  // é
        0x85 to 0xC9.toChar(),  // É
        0x86 to 0xFC.toChar(),  // ü
        0x87 to 0xDC.toChar()   // Ü
    )

    /**
     * Underscore is sent as 0x20, so it prints as a space, because 0x5F decodes as ä.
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
        0xE9.toChar() to 0x84,  // é
        0xC9.toChar() to 0x85,  // É
        0xFC.toChar() to 0x86,  // ü
        0xDC.toChar() to 0x87,   //  Ü
        '_' to 0x20
    )

    override fun mapTo(c: Char): Byte {
        // Example: 'é' (0xE9) becomes 0x84, which is in range and sent as byte -124. 'ø' (0xF8)
        // has no entry and is out of range, so it becomes a space.
        val code = printerCharacterMapperReversed[c] ?: c.code
        return if (isValidRange(code)) {
            code.toByte()
        } else {
            DigitaxCharsetMapper.SPACE
        }
    }

    override fun mapFrom(code: Int): Char {
        // Unlisted codes decode to the char with the same code.
        return printerCharacterMapper[code] ?: code.toChar()
    }

    override fun isValidRange(code: Int): Boolean {
        // Unlike the Norway mapping, 0x7F and anything above 0x87 are rejected.
        return code == 0x0C || code in 0x20..0x7E || code in 0x84..0x87
    }
}
