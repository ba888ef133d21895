package com.landavik.digitax.core.api.digitax.event

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * This is a circular queue of length-prefixed records stored after a 32-byte header. All record
 * offsets are relative to the end of the header, and maxFileSize limits those data offsets
 * (default 10,485,760 bytes).
 */
class EventRepositoryFile(
    private val dbFile: File,
    internal val maxFileSize: Long = 1024L * 1024 * 10,
) : EventRepository
{
    companion object
    {
        private const val VERSION: Long = 1

        // Each record is a 4-byte big-endian size followed by the data, so "abc" takes 3 + 4 = 7
        // bytes.
        const val RECORD_HEADER_SIZE = 4                            // Int: 4 bytes (32-bits)
        private const val HEADER_VERSION_OFFSET: Long = 0
        private const val HEADER_READ_OFFSET: Long = 8              // Long: 8 bytes (64-bits)
        private const val HEADER_WRITE_OFFSET: Long = 16            // Long: 8 bytes (64-bits)
        private const val HEADER_END_OF_FILE_OFFSET: Long = 24      // Long: 8 bytes (64-bits)
        // Header layout: version at 0, read at 8, write at 16 and end-of-file at 24, each 8 bytes,
        // 32 bytes in all.
        const val HEADER_SIZE: Long = 32
    }

    // Internal state
    internal var readOffset = 0L
    internal var writeOffset = 0L
    private var endOfFileOffset = 0L

    // Data events
    internal val _newEvents = MutableSharedFlow<String>(extraBufferCapacity = 1000)
    // Subscribers get only an empty string as a wake-up signal. Events themselves are read with
    // peekEvent or popEvent.
    override val newEvents = _newEvents.asSharedFlow()

    // The lock serialises offset changes and the shared file pointer. Peek takes it too because it
    // seeks.
    private val mutex = Mutex()

    // The database file
    private val file = prepareFile()

    override suspend fun pushEvent(event: String) {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                val dataBytes: ByteArray = event.toByteArray()
                // The size is counted in encoded bytes, not characters.
                val totalWriteSize: Long = (dataBytes.size + RECORD_HEADER_SIZE).toLong()
                if (writeOffset >= readOffset) {
                    // In this case the writeOffset is beyond the readOffset.
                    if (writeOffset + totalWriteSize > maxFileSize)
                    {
                        // There is not enough room to write the event to the end of the file.
                        // Check for room at the beginning of the file
                        if (readOffset <= totalWriteSize)
                        {
                            // There is not enough room at the beginning of the file either. Fail!
                            throw EventRepositoryException(message = "EventRepository: There is no room to store event.")
                        }
                        // There is enough room at the beginning of the file. Set the endOfFileOffset
                        // and write the event starting at offset zero.
                        // writeAtOffset will advance writeOffset to the end of the event.
                        // At this point writeOffset points to the end of the file.
                        val oldWriteOffset = writeOffset
                        // On wrap the record goes at data offset 0, and the old write position
                        // becomes the end-of-file mark, so the reader knows to jump back to 0 when
                        // it gets there.
                        writeAtOffset(0L, dataBytes)   // The writeOffset = record size
                        setEndOfFileOffset(oldWriteOffset)
                    } else {
                        // There is enough room to write at the end of the file
                        writeAtOffset(writeOffset, dataBytes)
                    }
                } else {
                    // In this case the writeOffset is behind the readOffset.
                    if (readOffset <= writeOffset + totalWriteSize)
                    {
                        // There is not enough room to overwrite the contents before the readOffset.
                        throw EventRepositoryException(message = "EventRepository: There is no room to store event.")
                    } else {
                        // There is enough room to write the event.
                        writeAtOffset(writeOffset, dataBytes)
                    }
                }

                // Broadcast the notification that the new event was written to the output
                // stream.
                _newEvents.tryEmit("")
            }
        }
    }

    override suspend fun peekEvent() =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                readNextEventRecord()
            }
        }

    override suspend fun popEvent() =
        mutex.withLock {
            withContext(Dispatchers.IO) {
                readNextEventRecord(updateOffsets = true)
            }
        }

    internal fun readNextEventRecord(updateOffsets: Boolean = false): ByteArray? {
        // Equal offsets mean the queue is empty. That is why pushEvent refuses any write that
        // would make writeOffset reach readOffset: a full buffer would otherwise look empty.
        if (readOffset == writeOffset) {
            // The read offset is equal to the write offset. Return null.
            return null
        }

        // Check if the readOffset is at the endOfFileOffset
        val offset = if (readOffset == endOfFileOffset) {
            // At this point we need to reset the read offset to zero.
            0L
        } else {
            readOffset
        }

        seekToOffset(offset)
        val eventWritten = file.readInt()
        val eventBytes = ByteArray(eventWritten)
        // A short read, or -1 at end of file, means the stored size does not match the file
        // contents.
        val totalBytesRead = file.read(eventBytes)
        if (totalBytesRead != eventWritten)
        {
            throw EventRepositoryException("EventRepository: Could not read event record at offset $offset")
        }

        if (updateOffsets) {
            // Advance the read offset past this record.
            val totalRecordSize = eventWritten + RECORD_HEADER_SIZE
            // A popped record is overwritten in place with spaces of the same length (4-byte size
            // plus data).
            val blankBuffer = ByteArray(totalRecordSize){ ' '.code.toByte() }

            // Remove the entry from the file, and update the read offset
            seekToOffset(offset)
            file.write(blankBuffer)
            // The new read offset is measured from the offset actually read, so after a wrap it
            // restarts near zero rather than past the old mark.
            if (offset != readOffset) {
                // The end-of-file mark has been passed, so clear it before a later lap reaches it.
                setEndOfFileOffset(0L)
            }
            setReadOffset(offset + totalRecordSize)
        }

        // Return the event record at the given offset.
        return eventBytes
    }

    private fun prepareFile(): RandomAccessFile {
        // Check if the file exists
        return if (dbFile.exists()) {
            // Open the file
            val existingFile = openFile()
            // An existing file's header is taken as the starting state.
            existingFile.apply {
                // Read the current offsets from the header
                seek(HEADER_READ_OFFSET)
                readOffset = readLong()
                seek(HEADER_WRITE_OFFSET)
                writeOffset = readLong()
                seek(HEADER_END_OF_FILE_OFFSET)
                endOfFileOffset = readLong()
            }
            existingFile
        } else {
            // Need to create the file and write the header
            if (!dbFile.parentFile.isDirectory && !dbFile.parentFile.mkdirs()) {
                throw EventRepositoryException("Could not create directories for: ${dbFile.absolutePath}")
            }
            // createNewFile returns false if the file appeared since the exists check.
            if (!dbFile.createNewFile())
            {
                throw EventRepositoryException("Database file does not exist: ${dbFile.absolutePath}")
            }
            val existingFile = openFile()
            existingFile.apply {
                // Write the file header:
                // - version
                // - current read
                // - current write
                // - end of file
                seek(HEADER_VERSION_OFFSET)
                writeLong(VERSION)
                seek(HEADER_READ_OFFSET)
                writeLong(readOffset)
                seek(HEADER_WRITE_OFFSET)
                writeLong(writeOffset)
                seek(HEADER_END_OF_FILE_OFFSET)
                writeLong(endOfFileOffset)
            }
            existingFile
        }
    }

    @Throws(FileNotFoundException::class)
    private fun openFile(): RandomAccessFile {
        // Check if the file exists
        if (dbFile.exists()) {
            return RandomAccessFile(dbFile, "rw")
        } else {
            throw IllegalStateException("Database file does not exist: ${dbFile.absolutePath}")
        }
    }

    /**
     * Seeks to the specified offset, relative to the end of the file header.
     */
    @Throws(IOException::class)
    private fun seekToOffset(offset: Long) {
        // Move the file pointer to the given offset location, plus the header size
        file.seek(HEADER_SIZE + offset)
    }

    /**
     * Writes an event record at the given offset and advances the write offset
     * past the written record.
     */
    @Throws(IOException::class)
    internal fun writeAtOffset(offset: Long, eventBytes: ByteArray)
    {
        seekToOffset(offset)

        // Write the size of the event
        file.writeInt(eventBytes.size)

        // Write the event data
        file.write(eventBytes)

        // Update the write offset
        setWriteOffset(offset + eventBytes.size + RECORD_HEADER_SIZE)
    }

    // Every offset change is written to the header at once, so a reopened file resumes from the
    // same positions.
    @Throws(IOException::class)
    private fun setWriteOffset(newWriteOffset: Long) {
        writeOffset = newWriteOffset
        file.seek(HEADER_WRITE_OFFSET)
        file.writeLong(writeOffset)
    }

    @Throws(IOException::class)
    private fun setReadOffset(newReadOffset: Long) {
        readOffset = newReadOffset
        file.seek(HEADER_READ_OFFSET)
        file.writeLong(readOffset)
    }

    @Throws(IOException::class)
    internal fun setEndOfFileOffset(newEndOfFileOffset: Long) {
        endOfFileOffset = newEndOfFileOffset
        file.seek(HEADER_END_OF_FILE_OFFSET)
        file.writeLong(endOfFileOffset)
    }
}
