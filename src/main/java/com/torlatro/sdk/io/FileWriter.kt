/*
 * Random-access reader and writer for a file: it reads and writes bytes and longs at a movable
 * pointer, and can resize the file.
 */
package com.torlatro.sdk.io

import java.io.Closeable
import java.io.File

interface FileWriter : Closeable {
    fun getChannel(): WritableFileChannel

    fun readByte(): Byte
    fun write(value: Byte)
    fun readLong(): Long
    fun write(value: Long)
    fun write(value: ByteArray, offset: Int, size: Int)

    fun seek(pointer: Long)
    fun getPointer(): Long

    fun getLength(): Long
    fun setLength(value: Long)

    companion object {
        // Returns the implementation backed by a RandomAccessFile.
        fun create(file: File): FileWriter = FileWriterImpl(file)
    }
}
