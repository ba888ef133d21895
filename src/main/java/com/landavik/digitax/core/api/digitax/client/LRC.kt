/*
 * Computes a check byte: each value is added to a running sum, which is then xored with its
 * 1-based position, and the low 8 bits are kept.
 */
package com.landavik.digitax.core.api.digitax.client

fun calculateLRC(data: List<Int>): Byte {
    var lrc = 0
    var index = 1
    for (byte in data) {
        lrc = (lrc + byte) xor index
        index++
    }
    return lrc.toByte()
}

fun calculateLRC(data: ByteArray): Byte {
    var lrc = 0
    var index = 1
    for (byte in data) {
        // toUByte makes bytes add as 0..255; for example, [1, 2] gives (0+1) xor 1 = 0, then (0+2)
        // xor 2 = 0.
        lrc = (lrc + byte.toUByte().toInt()) xor index
        index++
    }
    return lrc.toByte()
}

fun calculateLRC(data: ByteArray, size: Int): Byte {
    var lrc = 0
    var index = 1
    // Uses only the first size bytes.
    for (byte in data.take(size)) {
        lrc = (lrc + byte.toUByte().toInt()) xor index
        index++
    }
    return lrc.toByte()
}
