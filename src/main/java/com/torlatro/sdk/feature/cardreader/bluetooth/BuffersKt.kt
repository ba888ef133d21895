/*
 * Holds two DataBuffer kinds that carry characteristic data from callbacks to blocking readers,
 * each guarded by one ReentrantLock and condition. RoundBuffer fans every pushed chunk out to
 * per-reader queues. Its reads block until data arrives, an error is set, the buffer is closed or
 * the reader is removed. SharedBuffer keeps a single slot: each read clears it, calls fetchData
 * and waits up to 30 seconds for a push or error. Both copy the pushed byte range, so producers
 * may reuse their arrays.
 */
@file:JvmName("BuffersKt")

package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Starting capacity of each reader queue; the queue grows past it.
 */
private const val INITIAL_CHUNCKS_COUNT = 10
private const val WRITE_TIMEOUT_SEC = 10L

private const val READ_TIMEOUT_SECONDS = 30L

/**
 * RoundBuffer casts readers to this type, so a reader must come from a RoundBuffer or
 * SharedBuffer; SharedBuffer never looks at it.
 */
private class QueueReader : BufferReader {
    val chunks = ArrayDeque<DataChunk>(INITIAL_CHUNCKS_COUNT)
}

/**
 * Hands every pushed value to each of its readers, in order. With [repeatLastValue] a new reader
 * starts with the last value pushed before it came.
 */
internal class RoundBuffer(private val repeatLastValue: Boolean = false) : DataBuffer {
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val readers = mutableListOf<QueueReader>()
    private var last: DataChunk? = null
    private var error: Throwable? = null
    private var closed = false

    override fun newReader(): BufferReader = lock.withLock {
        QueueReader().also { reader ->
            if (repeatLastValue) last?.let { reader.chunks.addLast(it) }
            readers += reader
        }
    }

    override fun closeReader(reader: BufferReader): Boolean = lock.withLock {
        // Wakes waiting reads so a read on the removed reader throws "Buffer is closed".
        readers.remove(reader).also { changed.signalAll() }
    }

    override fun push(data: ByteArray, offset: Int, size: Int) = lock.withLock {
        val chunk = DataChunk.wrap(data.copyOfRange(offset, offset + size))
        last = chunk
        // The same chunk object goes into every queue.
        readers.forEach { it.chunks.addLast(chunk) }
        changed.signalAll()
    }

    override fun error(error: Throwable) = lock.withLock {
        this.error = error
        changed.signalAll()
    }

    override fun read(reader: BufferReader): DataChunk = lock.withLock {
        val queue = reader as QueueReader
        while (true) {
            // Queued data drains before an error or closing is reported, so chunks pushed before
            // an error still reach the reader.
            queue.chunks.removeFirstOrNull()?.let { return it }
            // The error is never cleared, so every later read on an empty queue throws it.
            error?.let { throw IOException("Characteristic failed", it) }
            if (closed || queue !in readers) throw IOException("Buffer is closed")
            changed.await()
        }
        @Suppress("UNREACHABLE_CODE")
        throw IOException()
    }

    override fun close() = lock.withLock {
        closed = true
        changed.signalAll()
    }
}

/**
 * A value read on demand: each read asks [fetchData] for a fresh value and waits until it is
 * pushed.
 */
internal class SharedBuffer(private val fetchData: (DataBuffer) -> Unit) : DataBuffer {
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private var value: DataChunk? = null
    private var error: Throwable? = null
    private var closed = false

    /**
     * Readers are ignored here; every read goes through the shared slot.
     */
    override fun newReader(): BufferReader = QueueReader()

    override fun closeReader(reader: BufferReader) = true

    override fun push(data: ByteArray, offset: Int, size: Int) = lock.withLock {
        value = DataChunk.wrap(data.copyOfRange(offset, offset + size))
        changed.signalAll()
    }

    override fun error(error: Throwable) = lock.withLock {
        this.error = error
        changed.signalAll()
    }

    override fun read(reader: BufferReader): DataChunk = lock.withLock {
        // Clearing first means a value or error from an earlier read is never returned. fetchData
        // runs while the lock is held: a push from the same thread re-enters the lock, and pushes
        // from other threads wait until await releases it.
        value = null
        error = null
        fetchData(this)
        while (true) {
            value?.let { return it }
            error?.let { throw IOException("Characteristic read failed", it) }
            if (closed) throw IOException("Buffer is closed")
            // Each wait lasts up to 30 seconds and restarts after any wakeup that finds neither
            // value, error nor close.
            if (!changed.await(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)) throw IOException("Characteristic read timeout")
        }
        @Suppress("UNREACHABLE_CODE")
        throw IOException()
    }

    override fun close() = lock.withLock {
        closed = true
        changed.signalAll()
    }
}
