package com.landavik.sdk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import com.landavik.digitax.core.TaximeterConnection
import com.landavik.digitax.core.util.InputStreamSpy
import com.landavik.digitax.core.util.retry
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A class for connecting to a taximeter via BTPA.
 *
 * Before initiating connection bluetooth permissions *must* be checked.
 *
 * @property bluetoothDevice Bluetooth device to connect to.
 */
class AndroidTaximeterConnection(private val bluetoothDevice: BluetoothDevice) :
    TaximeterConnection() {

    /** Taximeter socket. */
    internal var _socket: BluetoothSocket? = null

    /** Output stream of the socket. */
    override val outputStream: OutputStream
        get() = _outputStream ?: throw IOException("No socket connected")

    /** Actual output stream of [_socket]. */
    internal var _outputStream: OutputStream? = null

    /** Spied taximeter input stream. */
    internal var _inputStreamSpy: InputStreamSpy? = null

    /** Input stream of the socket. */
    override val inputStream: InputStream
        get() = _inputStreamSpy ?: throw IOException("No socket connected")

    /** Actual input stream of [_socket]. */
    internal var _inputStream: InputStream? = null

    /** Check if the device is connected. */
    override val isConnected: Boolean
        get() = _socket?.isConnected == true

    /** Time of the last read from the input stream, in milliseconds. */
    var lastReadTime = 0L
        private set

    internal val _connectionState = MutableStateFlow(false)

    override val connectionState: StateFlow<Boolean>
        get() = _connectionState.asStateFlow()

    override fun connectInternal() {
        val device = bluetoothDevice

        runBlocking {
            _socket?.let {
                // If connected bail out, close before reconnecting
                if (it.isConnected) return@runBlocking

                disconnect()
            }

            Log.d(TAG, "Connecting to taximeter bluetooth device: ${device.name} (${device.address})")

            try {
                retry(5) {
                    try {
                        // Each attempt is limited to SOCKET_CONNECT_TIMEOUT_MS, which is 30 * 1000
                        // = 30000 ms.
                        withTimeout(SOCKET_CONNECT_TIMEOUT_MS) {
                            val socket = device.createRfcommSocketToServiceRecord(BTPA_UUID)

                            socket?.let {
                                try {
                                    it.connect()
                                } catch (e: Exception) {
                                    runCatching { it.close() }
                                    throw e
                                }

                                // Writes stay buffered until flushed.
                                _outputStream = it.outputStream.buffered()
                                _inputStream = it.inputStream
                                // The spy reads the same socket stream and calls onInputStreamRead
                                // on each read to update lastReadTime.
                                _inputStreamSpy = InputStreamSpy(it.inputStream, ::onInputStreamRead)
                                _connectionState.update { true }
                            }

                            // The socket is stored only after the streams are set, because
                            // isConnected reads it.
                            _socket = socket
                        }
                    } catch (e: Exception) {
                        // Clearing every field on failure lets the next retry attempt start from a
                        // clean state; the rethrow is what makes retry try again.
                        disconnectInternal()

                        throw e
                    } finally {
                        // Seems like by default some BT drivers allow connecting after
                        // ~500ms, some after ~1000ms --> add 1000ms to be safe
                        delay(1000)
                    }
                }
            } catch (e: SecurityException) {
                // A SecurityException is thrown when Bluetooth permissions are missing.
                throw Taximeter.ConnectException.PermissionFailed(e)
            } catch (e: TimeoutCancellationException) {
                // A timeout is reported as an IOException, so callers do not see it as a coroutine
                // cancellation.
                throw IOException("Socket connect timeout")
            }

            Log.i(TAG, "Taximeter bluetooth connection successful")
        }
    }

    override fun disconnectInternal() {
        // Observers see the disconnected state before the socket and streams are closed.
        _connectionState.update { false }
        
        // Each close runs in its own try, so one failure does not skip the rest. Only the last
        // exception is kept, and it is only logged, never thrown.
        var exception: Exception? = null

        try {
            _socket?.close()
        } catch (e: Exception) {
            exception = e
        } finally {
            _socket = null
        }

        try {
            _outputStream?.close()
        } catch (e: Exception) {
            exception = e
        } finally {
            _outputStream = null
        }

        try {
            _inputStreamSpy?.close()
        } catch (e: Exception) {
            exception = e
        } finally {
            _inputStreamSpy = null
        }

        // A value of 0 means nothing has been read since the last connect.
        lastReadTime = 0
        exception?.let { Log.d(TAG, "Exception in disconnectInternal()", it) }
        Log.d(TAG, "Connection closed")
    }

    private fun onInputStreamRead() {
        lastReadTime = System.currentTimeMillis()
    }

    companion object {
        private const val TAG = "AndroidTaximeterConn"

        /**
         * UUID for TT Link connection.
         */
        internal val TT_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000")

        /**
         * UUID used for the BTPA connection.
         */
        internal val BTPA_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

        private const val SOCKET_CONNECT_TIMEOUT_MS = 30 * 1000L

        /**
         * Create a new taximeter connection object.
         * @param macAddress Taximeter macAddress to create connection with.
         */
        fun create(macAddress: String): AndroidTaximeterConnection {
            val remoteDevice = BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(macAddress)
            return AndroidTaximeterConnection(remoteDevice)
        }
    }
}
