package com.torlatro.sdk.io

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream

private const val HEADER_SIZE = 8L
/**
 * 512 * 1024 = 524288 bytes.
 */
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
