/*
 * Joins input streams end to end. append queues a stream and adds its stated length to a running
 * total. Reads drain the head stream, then close and drop it once it is exhausted before moving to
 * the next. The total is only the sum of the lengths passed in, not a count of bytes read.
 */
package com.zalsavel.android.net

import java.io.InputStream

/**
 * Reads the appended streams one after the other; [length] is the sum of their lengths.
 */
class AppendableSequenceInputStream : InputStream() {

    private val streams = ArrayDeque<InputStream>()

    var length: Long = 0L
        private set

    fun append(stream: InputStream, length: Long) {
        streams.addLast(stream)
        this.length += length
    }

    override fun read(): Int {
        while (streams.isNotEmpty()) {
            val value = streams.first().read()
            if (value != -1) return value
            streams.removeFirst().close()
        }
        return -1
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // Returning 0 here is needed, because otherwise a head stream's 0-byte read would count as
        // exhausted and the stream would be closed.
        if (len == 0) return 0
        while (streams.isNotEmpty()) {
            val count = streams.first().read(b, off, len)
            if (count > 0) return count
            streams.removeFirst().close()
        }
        return -1
    }

    override fun close() {
        streams.forEach { it.close() }
        streams.clear()
    }
}
