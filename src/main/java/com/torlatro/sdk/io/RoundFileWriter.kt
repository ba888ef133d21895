/*
 * Keeps text in a fixed-size file used as a ring buffer. push writes UTF-8 bytes at the position
 * stored in an 8-byte header, wraps to just past the header when it reaches the end, then saves
 * the new position. copy streams the kept bytes, oldest first, into another file.
 */
package com.torlatro.sdk.io

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream

private const val HEADER_SIZE = 8L
private const val MAX_FILE_SIZE = 512 * 1024L

interface RoundFileWriter : CopyableFile, Closeable {
    fun push(value: String)

    companion object {
        fun create(file: File): RoundFileWriter = RoundFileWriterImpl(
            maxFileSize = MAX_FILE_SIZE,
            origin = { FileWriter.create(file) },
            copy = { f, receiver ->
                FileOutputStream(f, true).use { stream ->
                    WritableFileChannel.create(stream.channel).use(receiver)
                }
            }
        )
    }
}

/**
 * A log file of at most [maxFileSize] bytes that wraps around: once full, new text overwrites the
 * oldest. The first [HEADER_SIZE] bytes hold the position the next text goes to.
 */
internal class RoundFileWriterImpl(
    private val maxFileSize: Long,
    origin: () -> FileWriter,
    private val copy: (File, (WritableFileChannel) -> Unit) -> Unit,
) : RoundFileWriter {

    private val writerLazy = lazy {
        origin().also {
            // A new or too-short file gets a header that points just past itself.
            if (it.getLength() < HEADER_SIZE) {
                it.setLength(HEADER_SIZE)
                it.seek(0)
                it.write(HEADER_SIZE)
            }
        }
    }

    private val writer by writerLazy

    private fun position(): Long {
        writer.seek(0)
        return writer.readLong()
    }

    @Synchronized
    override fun push(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        var position = position()
        var offset = 0
        while (offset < bytes.size) {
            // For example, at position 524280 with 20 bytes, 8 bytes fit before the end, then
            // position resets to 8 and the other 12 bytes end at 20.
            if (position >= maxFileSize) position = HEADER_SIZE
            val count = minOf((maxFileSize - position).toInt(), bytes.size - offset)
            writer.seek(position)
            writer.write(bytes, offset, count)
            offset += count
            position += count
        }
        // The position is saved last, so text that ends exactly at maxFileSize wraps on the next
        // push.
        writer.seek(0)
        writer.write(position)
    }

    /**
     * Writes the kept text to [target], oldest first.
     */
    @Synchronized
    override fun copy(target: File) {
        val position = position()
        val length = writer.getLength()
        val channel = writer.getChannel()
        // Bytes after position are older text from the previous lap; before any wrap, length
        // equals position and this part is skipped.
        copy(target) { out ->
            if (length > position) channel.transferTo(out, position, length - position)
            channel.transferTo(out, HEADER_SIZE, position - HEADER_SIZE)
        }
    }

    @Synchronized
    override fun close() {
        // Closing an instance that was never used does not create the file.
        if (writerLazy.isInitialized()) writer.close()
    }
}
