/*
 * Turns pairs of ASCII hex digits into bytes, with the first digit of each pair giving the high
 * four bits.
 */
package com.landavik.digitax.core.api.digitax.client.simple

import com.landavik.digitax.core.misc.log

object NibbleDecoder {

    fun decode(data: ByteArray, offset: Int, size: Int): ByteArray {

        var length = size
        // An odd count is logged and its last character dropped, so five digits yield two bytes.
        if ((length and 0x01) == 1) {
            log.warn("NibbleDecoder", "Error in nibble decoding, data is uneven")
            length--
        }

        val result = ByteArray(length / 2)

        var index = 0
        for (i in 0 until length step 2) {
            result[index++] = decodeByte(data[i + offset], data[i + offset + 1])
        }

        return result
    }

    /**
     * Bytes below 0x3A subtract 0x30 and the rest subtract 0x37, so 'F' (0x46) gives 15, while
     * 0x3A through 0x40 are rejected.
     */
    fun decodeNibble(b: Byte): Byte {
        return when {
            b < 0x3a -> b - 0x30
            b <= 0x40 -> throw IllegalArgumentException("Invalid nibble ${String.format("%02X", b)}")
            else -> b - 0x37
        }.toByte()
    }

    fun decodeByte(first: Byte, second: Byte): Byte {
        return ((decodeNibble(first).toInt() shl 4) or decodeNibble(second).toInt()).toByte()
    }

}
