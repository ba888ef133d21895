/*
 * Converts values to and from ASCII hex text, where each byte becomes two upper-case hex digits.
 * Multi-byte integers are written least significant byte first. The decode methods therefore read
 * the digit pairs in reverse order, while keeping the high digit before the low digit within each
 * pair. Strings are charset-encoded, hex-expanded and padded with '0' characters to a fixed width;
 * decodeString reverses this and drops zero bytes.
 */
package com.landavik.digitax.core.api.digitax.client

import java.nio.charset.Charset
import kotlin.experimental.and

internal class DigitaxEncoding: Encoding {
    override fun encode(str: String, length: Int, charset: Charset): ByteArray {
        // Each character slot takes two hex digits, so "AB" at length 4 gets four '0' bytes of
        // padding; a negative value is never used because the require throws first.
        val testLength = (length -str.length) * 2
        require(length >= str.length) { "length must by be bigger than str.length" }
        val encoded = str
            .toByteArray(charset)
            .flatMap { byte ->
                encode(byte).toList()
            }
            .toByteArray()
        val spaceToFill = ByteArray(testLength) {
            '0'.code.toByte() //  0x30
        }
        // Example: "AB" in ASCII with length 4 gives the bytes of "41420000".
        return encoded + spaceToFill
    }

    /**
     * Example: 0x12345678 gives the ASCII bytes "78563412"; formatting each masked value as a Byte
     * yields exactly two digits, even at or above 0x80.
     */
    override fun encode(i: Int): ByteArray =
         (
            String.format("%02X", (i         and 0xff).toByte()) +
            String.format("%02X", ((i shr  8)  and 0xff).toByte()) +
            String.format("%02X", ((i shr 16)  and 0xff).toByte()) +
            String.format("%02X", ((i shr 24) and 0xff).toByte())
        ).toByteArray()

    override fun encode(l: Long): ByteArray =
        (
            String.format("%02X", (l         and 0xff).toByte()) +
            String.format("%02X", ((l shr  8)  and 0xff).toByte()) +
            String.format("%02X", ((l shr 16)  and 0xff).toByte()) +
            String.format("%02X", ((l shr 24)  and 0xff).toByte()) +
            String.format("%02X", ((l shr 32)  and 0xff).toByte()) +
            String.format("%02X", ((l shr 40)  and 0xff).toByte()) +
            String.format("%02X", ((l shr 48)  and 0xff).toByte()) +
            String.format("%02X", ((l shr 56)  and 0xff).toByte())
        ).toByteArray()

    /**
     * Low byte first, giving four hex digits; the Short is widened to Int before shifting.
     */
    override fun encode(s: Short): ByteArray =
        (
            String.format("%02X", (s         and 0xff).toByte()) +
            String.format("%02X", ((s.toInt() shr  8)  and 0xff).toByte())
        ).toByteArray()

    override fun encode(b: Byte): ByteArray =
        String.format("%02X", b).toByteArray()

    /**
     * Writes only the low three bytes as six hex digits and ignores the top byte of i.
     */
    override fun encodeTo3Bytes(i: Int): ByteArray =
        (
            String.format("%02X", (i         and 0xff).toByte()) +
            String.format("%02X", ((i shr  8)  and 0xff).toByte()) +
            String.format("%02X", ((i shr 16)  and 0xff).toByte())
        ).toByteArray()

    /**
     * Decodes the given byte to Nibble
     */
    private fun decodeNibble(byte: Byte): Byte {
        return when {
            // '0'..'9' map to 0..9 and 'A' upward maps from 10; bytes strictly between '9' and 'A'
            // throw.
            byte <= '9'.code.toByte() -> byte - '0'.code.toByte()
            byte >= 'A'.code.toByte() -> byte - ('A'.code.toByte() - 10)
            else -> throw IllegalArgumentException("Invalid nibble ${String.format("%02X", byte)}")
        }.toByte()
    }

    /**
     * Reads two hex characters, high digit first: "41" gives 0x41.
     */
    override fun decodeByte(bytes: ByteArray): Byte =
        (
            decodeNibble(bytes[0]) shl 4 or
            decodeNibble(bytes[1])
        ).toByte()

    // Hex pairs are stored with the least significant byte first
    override fun decodeShort(bytes: ByteArray): Short =
        (
            (decodeNibble(bytes[2]) shl 12) or
            (decodeNibble(bytes[3]) shl  8) or
            (decodeNibble(bytes[0]) shl  4) or
            decodeNibble(bytes[1])
        ).toShort()

    /**
     * Reads eight characters as four pairs, least significant pair first: "78563412" gives
     * 0x12345678.
     */
    override fun decodeInt(bytes: ByteArray): Int =
        (decodeNibble(bytes[6]) shl 28) or
        (decodeNibble(bytes[7]) shl 24) or
        (decodeNibble(bytes[4]) shl 20) or
        (decodeNibble(bytes[5]) shl 16) or
        (decodeNibble(bytes[2]) shl 12) or
        (decodeNibble(bytes[3]) shl  8) or
        (decodeNibble(bytes[0]) shl  4) or
        decodeNibble(bytes[1])

    /**
     * Reverses encodeTo3Bytes over six characters, leaving bits above 23 zero.
     */
    override fun decodeInt3Bytes(bytes: ByteArray): Int =
        (decodeNibble(bytes[4]) shl 20) or
        (decodeNibble(bytes[5]) shl 16) or
        (decodeNibble(bytes[2]) shl 12) or
        (decodeNibble(bytes[3]) shl  8) or
        (decodeNibble(bytes[0]) shl  4) or
        decodeNibble(bytes[1])

    /**
     * Each nibble is widened to Long before shifting, so shifts of 32 or more are not reduced
     * modulo 32 as Int shifts would be.
     */
    override fun decodeLong(bytes: ByteArray): Long =
        (decodeNibble(bytes[14]).toLong() shl 60) or
        (decodeNibble(bytes[15]).toLong() shl 56) or
        (decodeNibble(bytes[12]).toLong() shl 52) or
        (decodeNibble(bytes[13]).toLong() shl 48) or
        (decodeNibble(bytes[10]).toLong() shl 44) or
        (decodeNibble(bytes[11]).toLong() shl 40) or
        (decodeNibble(bytes[8]).toLong()  shl 36) or
        (decodeNibble(bytes[9]).toLong()  shl 32) or
        (decodeNibble(bytes[6]).toLong()  shl 28) or
        (decodeNibble(bytes[7]).toLong()  shl 24) or
        (decodeNibble(bytes[4]).toLong()  shl 20) or
        (decodeNibble(bytes[5]).toLong()  shl 16) or
        (decodeNibble(bytes[2]).toLong()  shl 12) or
        (decodeNibble(bytes[3]).toLong()  shl  8) or
        (decodeNibble(bytes[0]).toLong()  shl  4) or
        decodeNibble(bytes[1]).toLong()

    override fun decodeString(bytes: ByteArray, charset: Charset): String {
        // Empty input passes this check and yields an empty string.
        require(bytes.size % 2 == 0) {
            "A string decoding need to be done with byte pairs. One byte too much. " +
                    "byte: ${bytes.last().toInt()}."
        }
        // Zero bytes are dropped wherever they occur, which strips the "00" pairs from encode's
        // padding: "41420000" gives "AB".
        return bytes
            .toList()
            .chunked(2)
            .mapNotNull { pair ->
                decodeByte(pair.toByteArray())
                    .takeIf { byte -> byte != 0.toByte() }
            }
            .toByteArray()
            .let { byteArray -> String(byteArray, charset) }
    }
}
