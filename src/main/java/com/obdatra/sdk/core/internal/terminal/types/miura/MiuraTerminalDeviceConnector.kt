/*
 * Connects to the terminal over a Bluetooth serial socket and hands its byte streams to the MPI
 * protocol layer through the Connector base class. connect opens the socket the device creates for
 * the Serial Port Profile UUID, and isConnected reads that socket's state. The stream getters
 * throw IOException once disconnect or a failed connect has cleared the socket.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura

import android.bluetooth.BluetoothSocket
import com.obdatra.sdk.android.terminal.miura.comms.Connector
import com.obdatra.sdk.android.terminal.miura.comms.MpiProtocolSession
import com.obdatra.sdk.core.internal.bluetooth.Device
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

class MiuraTerminalDeviceConnector(private val device: Device) : Connector() {
    private var socket: BluetoothSocket? = null

    override fun connect() {
        // A second connect while connected is a no-op. Otherwise a new socket replaces any earlier
        // one; a socket whose connect fails is closed and dropped.
        if (isConnected()) return
        socket = device.createSocket(SERIAL_UUID)
        try {
            socket?.connect()
        } catch (e: IOException) {
            try {
                socket?.close()
            } catch (ignored: IOException) {
            }
            socket = null
            throw e
        }
    }

    /**
     * The session argument is not used: closing the socket is all that disconnect does, and it is
     * skipped when no connected socket exists.
     */
    override fun disconnect(closingSession: MpiProtocolSession) {
        if (!isConnected()) return
        socket?.close()
        socket = null
    }

    override fun getInputStream(): InputStream {
        return socket?.inputStream
            ?: throw IOException("Error: getInputStream() failed because Bluetooth socket is closed..")
    }

    override fun getOutputStream(): OutputStream {
        return socket?.outputStream
            ?: throw IOException("Error: getOutputStream() failed because Bluetooth socket is closed..")
    }

    /**
     * False both when no socket has been created and when a socket exists but reports that it is
     * not connected.
     */
    override fun isConnected(): Boolean = socket?.isConnected == true

    companion object {
        // Standard Serial Port Profile UUID
        private val SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
