/*
 * Identity mapping that accepts every code. mapTo keeps only a char code's low 8 bits, so 0x20AC
 * sends 0xAC.
 */
package com.landavik.digitax.core.api.digitax.client

class DigitaxRawPrinterMapping : DigitaxCharsetMapper {

    override fun mapFrom(code: Int): Char {
        return code.toChar()
    }

    override fun mapTo(c: Char): Byte {
        return c.code.toByte()
    }

    override fun isValidRange(code: Int): Boolean {
        return true
    }
}
