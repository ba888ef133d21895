/*
 * Implements FileWriter by passing each call to a RandomAccessFile that is opened only on first
 * use.
 */
package com.torlatro.sdk.io

import java.io.File
import java.io.RandomAccessFile

class FileWriterImpl(file: File) : FileWriter {
    /**
     * Because opening waits for first use, a writer that is never used never creates the file.
     */
    private val raf = lazy {
        if (!file.exists()) file.createNewFile()
        // In "rwd" mode each change to the file's content is written to the storage device
        // synchronously.
        RandomAccessFile(file, "rwd")
    }

    override fun close() {
        // Checking isInitialized means close does not open the file just to close it.
        if (raf.isInitialized()) raf.value.close()
    }

    override fun getChannel(): WritableFileChannel = WritableFileChannel.create(raf.value.channel)

    override fun readByte(): Byte = raf.value.readByte()

    override fun write(value: Byte) = raf.value.writeByte(value.toInt())

    override fun readLong() = raf.value.readLong()

    override fun write(value: Long) = raf.value.writeLong(value)

    override fun write(value: ByteArray, offset: Int, size: Int) = raf.value.write(value, offset, size)

    override fun seek(pointer: Long) = raf.value.seek(pointer)

    override fun getPointer() = raf.value.filePointer

    override fun getLength() = raf.value.length()

    override fun setLength(value: Long) = raf.value.setLength(value)
}
