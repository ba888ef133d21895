/*
 * Wraps one classic Bluetooth socket as a reference-counted connection shared by any number of
 * readers and writers. Each reference taken while the count rises from 0 to 1 starts a worker
 * thread that connects the socket under the shared connection lock, moves state from 0 to 1 and
 * pumps incoming bytes into a round buffer that readers drain. Writers wait until the state leaves
 * 0, then send through a shared writer that writes straight to the socket output stream. Releasing
 * the last reference, or calling close, closes the buffer, the writer and the socket, and moves
 * state to 2 so that blocked callers wake.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import android.bluetooth.BluetoothSocket
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.HealthMonitorException
import com.torlatro.sdk.feature.cardreader.bluetooth.BufferReader
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueReader
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.ConnectionLock
import com.torlatro.sdk.feature.cardreader.bluetooth.DataWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.RoundBuffer
import com.torlatro.sdk.feature.cardreader.bluetooth.SharedDataWriter
import com.torlatro.sdk.io.DataChunk
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ConnectionImpl(private val connectionLock: ConnectionLock,
                     private val deviceTag: String,
                     private val socket: BluetoothSocket,
                     private val connectionEstablished: () -> Unit,
                     private val connectionClosed: () -> Unit,
                     private val canTryConnect: () -> Boolean,
                     private val logger: Log) : Connection {
    /**
     * Guards the user count and state changes; the condition is signalled on each state change so
     * callers waiting for state to leave 0 re-check it.
     */
    private val lock = ReentrantLock()
    private val connected = lock.newCondition()
    private val buffer = RoundBuffer()
    private val writer = SharedDataWriter { dataWriter, chunk, from, to -> onWriteData(dataWriter, chunk, from, to) }
    
    @Volatile
    private var state = 0 // -> 1(ready) -> 2(closed)
    @Volatile
    private var users: Int = 0
    
    /**
     * Only the change from 0 to 1 users starts the worker, so later readers and writers reuse the
     * same thread.
     */
    private fun addReference() {
        val refs = lock.withLock { ++users }
        if (refs != 1) return
        MonitoredThreads.thread("bt-worker-$deviceTag", true) { doRead() }.start()
    }
    
    /**
     * State is set to 2 before the socket closes, so a worker that has not connected yet skips
     * connect and waiting callers see the closed state.
     */
    override fun close() {
        lock.withLock {
            state = 2
            connected.signalAll()
        }
        socket.close()
        buffer.close()
        writer.close()
    }
    
    /**
     * Runs on the worker thread; any throwable from locking, connecting or reading is reported to
     * both the buffer and the writer, and the thread always ends in state 2 and calls
     * connectionClosed.
     */
    private fun doRead() {
        logger.d("Starting thread, state: $state")
        (if (canTryConnect()) {
            try {
                // Waits at most 1 second for the shared lock; a timeout becomes a TimeoutException
                // that the catch below reports as the error.
                if (!connectionLock.lock("Connection", 1, TimeUnit.SECONDS)) throw TimeoutException()
                try {
                    if (state == 0) {
                        socket.connect()
                        connectionEstablished()
                    }
                } finally {
                    connectionLock.unlock()
                }
                // Signals even when close already ran, so waiters re-check; yields true only when
                // this thread moves state from 0 to 1.
                val wasConnected = lock.withLock {
                    connected.signalAll()
                    if (state != 0) {
                        false
                    } else {
                        state = 1
                        true
                    }
                }
                if (wasConnected) {
                    val buffer = ByteArray(64)
                    socket.use {
                        var result = 0
                        do {
                            // read returns -1 at end of stream, which ends the loop; an
                            // IOException from a closed socket goes to the catch instead.
                            result = socket.inputStream.read(buffer)
                            // Pushes only the bytes just read, for example a 20-byte read pushes
                            // indexes 0 to 19.
                            if (result > 0) this.buffer.push(buffer, 0, result)
                        } while (result >= 0)
                        this.buffer.close()
                    }
                }
                null
            } catch (cause: Throwable) {
                cause
            }
        } else {
            buffer.close()
            writer.close()
            null
        })?.let { error ->
            logger.e("Reading error", error)
            buffer.error(error)
            writer.error(error)
        }
        
        // Reached on every path, so readers and writers blocked on state 0 are released.
        lock.withLock {
            state = 2
            connected.signalAll()
        }
        
        connectionClosed()
        logger.d("Stopping thread")
    }
    
    /**
     * Takes a reference first so the worker starts, then blocks until the connect attempt ends; if
     * it ended closed, the reference is dropped and an IOException is thrown.
     */
    override fun newReader(): CharacteristicValueReader {
        addReference()
        if (state == 0) {
            lock.withLock { while (state == 0) connected.awaitUninterruptibly() }
            if (state == 2) {
                removeReference()
                throw IOException("Connection to $deviceTag can not be established")
            }
        }
        return Reader(buffer.newReader())
    }
    
    /**
     * A writer also counts as a user and can start the worker by itself.
     */
    override fun newWriter(): CharacteristicValueWriter = Writer(writer).also { addReference() }
    
    private inner class Writer(writer: DataWriter) : CharacteristicValueWriter {
        private var writer: DataWriter? = writer
        private val isClosed = AtomicBoolean()
        
        override fun close() {
            // The compare-and-set makes a repeated close release the reference only once.
            if (isClosed.compareAndSet(false, true)) {
                this.writer = null
                removeReference()
            }
        }
        
        override fun write(chunk: DataChunk) {
            // Blocks until the connect attempt ends; once this writer is closed, writes are
            // ignored.
            if (state == 0) lock.withLock { while (state == 0) connected.awaitUninterruptibly() }
            writer?.write(chunk, chunk.size)
        }
    }
    
    /**
     * Sends bytes from index from up to to and flushes; on an IOException the error reaches the
     * shared writer and the read buffer, and closing the socket ends the worker's read loop.
     */
    private fun onWriteData(dataWriter: DataWriter, chunk: DataChunk, from: Int, to: Int): Boolean {
        try {
            socket.outputStream.apply {
                write(chunk.copyOfRange(from, to))
                flush()
            }
            logger.d("Device -> Peripheral $chunk")
        } catch (cause: IOException) {
            dataWriter.error(cause)
            buffer.error(cause)
            socket.close()
        }
        
        return true
    }
    
    private inner class Reader(
        private var reader: BufferReader?
    ) : CharacteristicValueReader {
        override fun close() {
            // The reference is released only when the buffer reports that it closed this reader,
            // and clearing the field makes later closes do nothing.
            reader?.let { if (buffer.closeReader(it)) removeReference() }
            reader = null
        }
        
        /**
         * Returns null after close because the reader field is cleared.
         */
        override fun read(): DataChunk? = reader?.let { buffer.read(it) }?.also { logger.d("Device <- Peripheral $it") }
    }
    
    /**
     * A negative count is treated as an assertion failure; reaching zero closes the buffer, the
     * writer and the socket.
     */
    private fun removeReference() {
        val refs = lock.withLock { --users }
        if (refs < 0) throw AssertionError("Unexpected refs count $refs")
        if (refs == 0) {
            buffer.close()
            writer.close()
            
            // Closing the socket can throw NullPointerException; report it instead of failing
            try {
                socket.close()
            } catch (e: NullPointerException) {
                logger.e("Close classic BluetoothSocket error", HealthMonitorException("ConnectionImpl:NullPointerException", "Cannot close classic bluetooth socket", e))
            }
        }
    }
}
