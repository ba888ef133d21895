/*
 * Encodes bytes to standard Base64 text and decodes it back, using the 64-character alphabet and a
 * reverse lookup map.
 */
package com.landavik.digitax.core.util

object Base64 {
    private const val characters: String = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    private val inverseCharacters: Map<Char, Int> = characters.mapIndexed { i, c -> c to i }.toMap()

    fun encode(data: ByteArray): String {
        // Pad with null bytes to match multiple of 3.
        val pad: Int = (3 - data.size % 3) % 3
        // Zero bytes complete the last 3-byte group; for example, 4 input bytes get pad 2, giving
        // 6 bytes and 8 characters.
        val byteArrayPadded: List<UByte> = (data + ByteArray(pad)).map { it.toUByte() }
        val chunksOfThree = byteArrayPadded.asIterable().chunked(3)
        val outBytes = mutableListOf<UByte>()
        for (chunk in chunksOfThree) {
            val out = UByteArray(4)
            // Three bytes make a 24-bit value, which is split into four 6-bit alphabet indices.
            val merged = chunk[0].toUInt().shl(16) or chunk[1].toUInt().shl(8) or chunk[2].toUInt()
            out[0] = merged.shr(18).toUByte()
            out[1] = merged.shr(12).and(0x3fu).toUByte()
            out[2] = merged.shr(6).and(0x3fu).toUByte()
            out[3] = merged.and(0x3fu).toUByte()
            outBytes.addAll(out.toList())
        }
        // The last pad characters come only from the zero padding, so they are dropped and
        // replaced by the same number of '=' signs.
        val all = outBytes.map { characters[it.toInt()] }.joinToString("") { it.toString() }.dropLast(pad)
        val rest = "=".repeat(pad).chunked(76).joinToString("\r\n") { it }
        return all + rest
    }

    fun decode(base64Str: String): ByteArray {
        // Characters outside the alphabet are ignored, including '=' and line breaks. Missing
        // characters are filled with 'A' (value 0), and the same number of trailing bytes is
        // removed at the end; for example, 3 characters give 3 bytes and keep 2.
        val validBase64Str: List<Char> = base64Str.toCharArray().filter { it != '=' && characters.contains(it) }.toMutableList()
        val pad: Int = (4 - (validBase64Str.size % 4)) % 4
        val validBase64StrWithPad = validBase64Str + "A".repeat(pad).asIterable().toMutableList()
        val chunksOfFour = validBase64StrWithPad.asIterable().chunked(4)
        val outBytes = mutableListOf<UByte>()
        for (chunk in chunksOfFour) {
            val out = UByteArray(3)
            val merged = (inverseCharacters[chunk[0]]!!.toInt() shl 18) +
                (inverseCharacters[chunk[1]]!!.toInt() shl 12) +
                (inverseCharacters[chunk[2]]!!.toInt() shl 6) +
                (inverseCharacters[chunk[3]]!!.toInt())
            out[0] = ((merged and (0xff shl 16)) shr 16).toUByte()
            out[1] = ((merged and (0xff shl 8)) shr 8).toUByte()
            out[2] = (merged and (0xff)).toUByte()
            outBytes.addAll(out.toList())
        }
        return outBytes.map { it.toByte() }.dropLast(pad).toByteArray()
    }
}
