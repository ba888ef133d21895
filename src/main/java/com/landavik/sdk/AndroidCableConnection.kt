/*
 * Bridges a USB cable device to stream-based taximeter I/O. connectInternal opens the device and
 * starts two coroutines on an IO scope. One copies device reads, minus two leading bytes, into a
 * pipe exposed as inputStream. The other drains a pipe exposed as outputStream into device writes.
 * disconnectInternal cancels the scope, closes and clears the device and pipes, and the getters
 * throw until the next connect; connectionState follows these two calls.
 */
package com.landavik.sdk

import android.util.Log
import com.landavik.digitax.core.TaximeterConnection
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.CoroutineContext

public open class AndroidCableConnection(private val factory: UsbDeviceFactory) : TaximeterConnection() {

    /**
     * Set by connectInternal and cleared by disconnectInternal; workers reach it through device,
     * which throws NotConnected when it is null.
     */
    private var _device: UsbDeviceFactory.DeviceConnection? = null
    private val device: UsbDeviceFactory.DeviceConnection
        get() = _device ?: throw TaximeterException.NotConnected()

    private var _outputStream: PipedOutputStream? = null
    override val outputStream: OutputStream
        get() = _outputStream ?: throw IOException("No socket connected")

    private var _inputStream: PipedInputStream? = null
    override val inputStream: InputStream
        get() = _inputStream ?: throw IOException("No socket connected")

    private var coroutineScope: CoroutineScope? = null

    override val isConnected: Boolean
        get() = _connectionState.value

    private val _connectionState = MutableStateFlow(false)

    override val connectionState: StateFlow<Boolean>
        get() = _connectionState.asStateFlow()

    private fun CoroutineScope.startInputWorker(
        coroutineContext: CoroutineContext,
    ) {
        // launch targets the connection's scope, not this runBlocking block, so runBlocking
        // returns once the pipe is wired instead of waiting for the worker.
        runBlocking {
            val pipedInputStream = PipedInputStream()
            val pipedOutputStream = PipedOutputStream(pipedInputStream)
            _inputStream = pipedInputStream
            this@startInputWorker.launch(coroutineContext) {
                val buffer = ByteArray(2048)
                while (isActive) {
                    try {
                        // Once _device is cleared this throws NotConnected; the catch logs it and
                        // ends the loop. If the scope is still active, reconnect() first closes the
                        // connection (called from this worker it stops before connecting again), so
                        // the reader's next read fails and its own reconnect opens a new one.
                        val read = device.read(buffer, 2048)
                        // Reads of two bytes or fewer carry nothing past the skipped prefix and
                        // are dropped.
                        if (read > 2) {
                            // Skip the first two bytes of each read
                            pipedOutputStream.write(buffer, 2, read - 2)
                        }
                    } catch (e: Exception) {
                        Log.d("USB[Read]", e.stackTraceToString())
                        // After disconnectInternal cancels the scope, isActive is false here, so a
                        // read failure caused by closing the device does not trigger reconnect.
                        if (isActive) {
                            runCatching { reconnect() }.onFailure { Log.d("USB[Read]", it.stackTraceToString()) }
                        }
                        break
                    }
                }
                Log.d("USB[Read]", "Closed!")
            }
        }
    }

    private fun CoroutineScope.startOutputWorker(coroutineContext: CoroutineContext) {
        runBlocking {
            val pipedOutputStream = PipedOutputStream()
            val inputStream = PipedInputStream(pipedOutputStream)
            _outputStream = pipedOutputStream
            this@startOutputWorker.launch(coroutineContext) {
                val buffer = ByteArray(2048)
                while (isActive) {
                    try {
                        // Polls without suspending until data arrives; once the scope is
                        // cancelled, ensureActive throws CancellationException, which the catch
                        // logs before the loop condition ends the worker.
                        while (inputStream.available() == 0) {
                            ensureActive()
                        }
                        val read = inputStream.read(buffer)
                        var offset = 0
                        // Writes may be partial, so the loop advances offset until every byte read
                        // is sent; for 10 bytes with a first write of 6, the remaining 4 go next.
                        while (offset < read) {
                            val result = device.write(buffer, offset, read - offset)
                            // A negative result abandons the rest of this chunk after reconnect.
                            if (result < 0) {
                                reconnect()
                                break
                            }
                            offset += result
                        }
                    } catch (e: Exception) {
                        Log.d("USB[Write]", e.stackTraceToString())
                    }
                }
                Log.d("USB[Write]", "Closed!")
            }
        }
    }

    override fun connectInternal() {
        runBlocking {
            // If a scope already exists, the workers are running, so a second connect does
            // nothing.
            if (coroutineScope != null) return@runBlocking
            _device = factory.connect()
            val scope = CoroutineScope(Job() + Dispatchers.IO)
            scope.startInputWorker(scope.coroutineContext)
            scope.startOutputWorker(scope.coroutineContext)
            coroutineScope = scope
            // Retries compareAndSet until it wins, leaving the state true even if another thread
            // changes it in between.
            while (true) {
                val currentValue = _connectionState.value
                val exchanged = _connectionState.compareAndSet(currentValue, true)
                if (exchanged) {
                    break
                }
            }
            Log.i(TAG, "Taximeter cable connection successful")
        }
    }

    override fun disconnectInternal() {
        val currentScope = coroutineScope
        // Cleared before cancelling so the connectInternal guard admits a new connection;
        // cancelling before closing the device is what makes the reader skip reconnect.
        coroutineScope = null
        currentScope?.cancel()
        _device?.close()
        _device = null
        while (true) {
            val currentValue = _connectionState.value
            val exchanged = _connectionState.compareAndSet(currentValue, false)
            if (exchanged) {
                break
            }
        }
        try {
            _outputStream?.close()
        } catch (e: Exception) {
            Log.d(TAG, "Exception in disconnectInternal()", e)
        } finally {
            // Clearing in finally keeps the streams null even when close throws.
            _outputStream = null
        }
        try {
            _inputStream?.close()
        } catch (e: Exception) {
            Log.d(TAG, "Exception in disconnectInternal()", e)
        } finally {
            _inputStream = null
        }
        Log.d(TAG, "Connection closed")
    }

    public companion object {
        private const val TAG = "AndroidCableConnection"
    }
}
