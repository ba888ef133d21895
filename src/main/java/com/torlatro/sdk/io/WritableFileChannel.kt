/*
 * A writable byte channel over a file that can also seek, report its length, and copy a byte range
 * into another such channel.
 */
package com.torlatro.sdk.io

import java.nio.channels.FileChannel
import java.nio.channels.WritableByteChannel

interface WritableFileChannel : WritableByteChannel {
    fun seek(pos: Long)

    fun getLength(): Long

    fun transferTo(channel: WritableFileChannel, pos: Long, count: Long)

    companion object {
        fun create(fileChannel: FileChannel): WritableFileChannel = WritableFileChannelImpl(fileChannel)
    }
}
