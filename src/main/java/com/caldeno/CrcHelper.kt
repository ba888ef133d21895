package com.caldeno

object CrcHelper {

    // Reverses the order of the lowest valueLength bits of ul.
    internal fun ReverseBits(ul: Long, valueLength: Int): Long {
        var tUl = ul
        val reverseValue: Long =0L
        // Example: ul = 0b0011, valueLength = 4 gives 0b1100. Bits above valueLength are dropped,
        // and valueLength 0 gives 0.
        return (valueLength-1 downTo 0).fold(initial = reverseValue) { acc, i ->
            val out = acc.or(((tUl and 0x01L) shl i))
            tUl = tUl shr 1
            out
        }
    }
}
