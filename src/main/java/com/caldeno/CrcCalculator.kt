/*
 * Computes a CRC one bit at a time: each byte, reflected first when reflectIn is set, is xor-ed
 * into the top of the register and eight shift steps fold in the polynomial; the finished register
 * is optionally reflected and then xor-ed with xorOut.
 */
package com.caldeno

/**
 * Computes a CRC over part of a byte array, bit by bit, with the given parameters.
 */
class CrcCalculator(val parameters: CrcParameters) {

    /**
     * For CRC-16/XMODEM, width 16 gives mask 0xFFFF and topBit 0x8000, and each byte is shifted
     * left by 8 into the register's high byte.
     */
    private val mask: Long = (1L shl parameters.width) - 1
    private val topBit: Long = 1L shl (parameters.width - 1)

    fun Calc(data: ByteArray, offset: Int, length: Int): Long {
        var crc = parameters.init and mask
        for (i in offset until offset + length) {
            var b = data[i].toLong() and 0xFF
            if (parameters.reflectIn) b = CrcHelper.ReverseBits(b, 8)
            crc = crc xor (b shl (parameters.width - 8))
            repeat(8) {
                crc = if (crc and topBit != 0L) (crc shl 1) xor parameters.polynomial else crc shl 1
            }
            crc = crc and mask
        }
        if (parameters.reflectOut) crc = CrcHelper.ReverseBits(crc, parameters.width)
        return (crc xor parameters.xorOut) and mask
    }
}
