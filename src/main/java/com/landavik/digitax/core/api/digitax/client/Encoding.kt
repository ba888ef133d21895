package com.landavik.digitax.core.api.digitax.client

import java.nio.charset.Charset

interface Encoding {
    fun encode(value: Int): ByteArray
    fun encode(value: Long): ByteArray
    fun encodeTo3Bytes(value: Int): ByteArray
    fun encode(text: String, length: Int = text.length, charset: Charset = DigitaxCharsets.ISO_8859_1): ByteArray
    fun encode(value: Short): ByteArray
    fun encode(value: Byte): ByteArray

    /**
     * The reader always passes two encoded bytes per decoded byte.
     */
    fun decodeByte(bytes: ByteArray): Byte
    fun decodeAll(bytes: ByteArray): ByteArray = decodeAll(bytes.asList())
    /**
     * Input is taken in pairs; a pair that fails to decode becomes 0, so the output always has
     * ceil(size / 2) bytes and an odd tail still yields one.
     */
    fun decodeAll(bytes: List<Byte>): ByteArray = buildList {
        bytes.chunked(2).forEach {
            val byte = try {
                decodeByte(it.toByteArray())
            } catch (e: Exception) {
                0
            }
            add(byte)
        }
    }.toByteArray()

    /**
     * @param bytes byte array in whatever encoding you need
     * @param charset charset used to decode bytes into a [String]
     */
    fun decodeString(bytes: ByteArray, charset: Charset = Charsets.ISO_8859_1): String

    fun decodeInt(bytes: ByteArray): Int

    /**
     * Decodes a 6 byte encoded integer
     */
    fun decodeInt3Bytes(bytes: ByteArray): Int
    fun decodeShort(bytes: ByteArray): Short
    fun decodeLong(bytes: ByteArray): Long
}
