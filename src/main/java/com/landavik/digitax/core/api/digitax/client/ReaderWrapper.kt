/*
 * Suspending reads of strings, integers and raw bytes from a source. readString decodes with
 * DigitaxCharsets.ISO_8859_1 unless a charset is given.
 */
package com.landavik.digitax.core.api.digitax.client

import java.nio.charset.Charset

interface ReaderWrapper {
    suspend fun readString(n: Int, charset: Charset = DigitaxCharsets.ISO_8859_1): String
    suspend fun readInt(): Int
    suspend fun readInt3Bytes(): Int
    suspend fun readShort(): Short
    suspend fun readByte(): Byte
    suspend fun readBoolean(): Boolean
    suspend fun readRawByte(): Byte
    suspend fun skipBytes(n: Int): ByteArray
    suspend fun readNBytes(n: Int): List<Byte>
    suspend fun readAll(): List<Byte>
    fun available(): Int
}
