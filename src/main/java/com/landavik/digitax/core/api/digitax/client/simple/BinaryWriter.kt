/*
 * Builds a byte sequence in the exposed stream, appending each value in call order, and callers
 * take the result from stream. Integers are written least significant byte first. Fixed-length
 * strings are zero padded and fail with IllegalArgumentException when the encoded text is longer
 * than length.
 */
package com.landavik.digitax.core.api.digitax.client.simple

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

class BinaryWriter {

    val stream: ByteArrayOutputStream = ByteArrayOutputStream()

    fun write(text: String, length: Int, charset: Charset) {
        // Pads with one zero byte per encoded byte short of length, so "AB" with length 5 in ASCII writes
        // two text bytes and three zeros.
        val input = text.toByteArray(charset)
        val inputSize = length - input.size
        require(inputSize >= 0) { "length must by be bigger than text.length" }

        val fill = ByteArray(inputSize) { 0 }
        stream.write(input + fill)
    }

    fun write(text: String, charset: Charset) {
        val input = text.toByteArray(charset)
        stream.write(input)
    }

    // Numbers are written little-endian.
    fun write(value: Long) {
        // Takes the low byte after each 8-bit unsigned shift, so 0x0102 writes 02 01 00 00 00 00
        // 00 00.
        val bytes = (0..7).map { (value ushr (it * 8)).toByte() }
        stream.write(bytes.toByteArray())
    }

    fun write(value: Int) {
        val bytes = (0..3).map { (value ushr (it * 8)).toByte() }
        stream.write(bytes.toByteArray())
    }

    fun write(value: Short) {
        val bytes = (0..1).map { (value.toInt() ushr (it * 8)).toByte() }
        stream.write(bytes.toByteArray())
    }

    fun write(value: Byte) {
        stream.write(value.toInt())
    }

    fun write(value: ByteArray) {
        stream.write(value)
    }

    /**
     * Writes only the low three bytes, so 0x123456 becomes 56 34 12 and any top byte is dropped.
     */
    fun writeInt24(value: Int) {
        val bytes = (0..2).map { (value ushr (it * 8)).toByte() }
        stream.write(bytes.toByteArray())
    }

}
