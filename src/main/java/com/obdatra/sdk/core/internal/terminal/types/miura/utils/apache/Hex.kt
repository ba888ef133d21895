package com.obdatra.sdk.core.internal.terminal.types.miura.utils.apache

/**
 * Hex text to bytes: each pair of hex digits becomes one byte, e.g. "9F02" gives 0x9F, 0x02.
 */
object Hex {
    @JvmStatic
    @Throws(DecoderException::class)
    fun decodeHex(data: CharArray?): ByteArray {
        if (data == null) throw DecoderException("No data")
        if (data.size % 2 != 0) throw DecoderException("Odd number of characters.")
        val out = ByteArray(data.size / 2)
        for (i in out.indices) {
            val high = Character.digit(data[2 * i], 16)
            val low = Character.digit(data[2 * i + 1], 16)
            if (high < 0 || low < 0) throw DecoderException("Illegal hexadecimal character at index ${2 * i}")
            out[i] = ((high shl 4) or low).toByte()
        }
        return out
    }
}
