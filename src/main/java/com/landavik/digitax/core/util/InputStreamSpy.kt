package com.landavik.digitax.core.util

import java.io.FilterInputStream
import java.io.InputStream

/**
 * Passes every read through to the wrapped stream and calls onRead after each read that returned
 * data.
 */
class InputStreamSpy(stream: InputStream, private val onRead: () -> Unit) : FilterInputStream(stream) {

    override fun read(): Int = super.read().also { if (it >= 0) onRead() }

    override fun read(b: ByteArray, off: Int, len: Int): Int =
        super.read(b, off, len).also { if (it > 0) onRead() }
}
