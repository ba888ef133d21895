/*
 * Encodes values with the given Encoding, writes them to the stream and records every written byte
 * in debugBuffer.
 */
package com.landavik.digitax.core.api.digitax.client

import java.io.OutputStream

class EncodedWriterWrapper(
    private val outputStream: OutputStream,
    private val encoding: Encoding,
) {

    private val _debugBuffer = mutableListOf<Byte>()
    val debugBuffer: List<Byte> get() = _debugBuffer

    /**
     * Writes the bytes exactly as given, with no encoding.
     */
    fun writeRaw(vararg bytes: Byte) {
        outputStream.write(bytes)
        bytes.forEach { _debugBuffer += it }
    }

    fun write(value: Short) {
        writeRaw(*encoding.encode(value))
    }

    fun write(value: Byte) {
        writeRaw(*encoding.encode(value))
    }

    fun write(value: Int) {
        writeRaw(*encoding.encode(value))
    }

    /**
     * Passes straight through to the stream.
     */
    fun flush() = outputStream.flush()

}
