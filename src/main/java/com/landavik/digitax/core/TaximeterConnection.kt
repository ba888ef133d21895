/*
 * Wraps a stream-based taximeter link and runs connect, disconnect and reconnect through one
 * mutex, so the subclass hooks called from here never overlap. Subclasses supply the streams, the
 * connection state and the connectInternal/disconnectInternal hooks.
 */
package com.landavik.digitax.core

import com.landavik.digitax.core.misc.log
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class TaximeterConnection : Closeable {
    private val mutex = Mutex()
    /**
     * Set while one reconnect owns the sequence, so a second caller waits for the mutex instead of
     * cycling the link again.
     */
    private var isReconnecting = AtomicBoolean(false)

    abstract val inputStream: InputStream
    abstract val outputStream: OutputStream
    abstract val isConnected: Boolean
    abstract val connectionState: StateFlow<Boolean>
    protected abstract fun connectInternal()
    protected abstract fun disconnectInternal()

    suspend fun connect() {
        mutex.withLock {
            connectInternal()
        }
    }

    suspend fun disconnect() {
        mutex.withLock {
            disconnectInternal()
        }
    }

    suspend fun reconnect() {
        if (!isReconnecting.compareAndSet(false, true)) {
            // Another reconnect is already in progress. Wait for the mutex and exit
            mutex.withLock {
            }
            return
        }
        mutex.withLock {
            try {
                try {
                    disconnectInternal()
                    // If the coroutine was cancelled during the disconnect, this throws and leaves
                    // the link disconnected rather than reconnecting.
                    coroutineContext.ensureActive()
                    connectInternal()
                } catch (e: Exception) {
                    log.debug(
                        "TaximeterConnection",
                        "Failed to reconnect!"
                    )
                    e.printStackTrace()
                    throw e
                }
            } finally {
                // Cleared in finally, so a reconnect that fails or is cancelled doesn't block
                // later ones.
                isReconnecting.set(false)
            }
        }
    }

    /**
     * Blocks the calling thread until disconnect finishes, because Closeable.close cannot suspend.
     */
    override fun close(): Unit = runBlocking { disconnect() }
}
