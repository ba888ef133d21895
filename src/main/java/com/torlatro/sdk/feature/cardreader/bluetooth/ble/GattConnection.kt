/*
 * Describes a GATT link to one device and builds it through its companion. The companion starts a
 * dedicated worker thread, creates a GattConnectionImpl that both serves as the connection and
 * receives the wrapped callbacks on that thread, and then opens the GATT link.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.feature.cardreader.bluetooth.ConnectionLock
import com.torlatro.sdk.feature.cardreader.bluetooth.Service
import java.io.IOException

internal interface GattConnection {

    val isValid: Boolean

    @get:Throws(IOException::class, InterruptedException::class)
    val services: List<Service>

    fun shutdown()

    fun setOnShutdownCallback(callback: (() -> Unit)?)

    fun addUsage()

    fun releaseUsage()

    fun disable()

    fun requestData(data: BluetoothGattCharacteristic)

    fun setNotificationsEnabled(characteristic: BluetoothGattCharacteristic, enable: Boolean)

    fun writeData(
        characteristic: BluetoothGattCharacteristic,
        data: ByteArray,
        writeType: Int
    )

    /**
     * The companion implements the function type, so callers write GattConnection(name, context,
     * device, lock, requestBigMtu) as if calling a constructor.
     */
    companion object : (String, Context, BluetoothDevice, ConnectionLock, Boolean) -> GattConnection {
        override operator fun invoke(
            name: String,
            context: Context,
            device: BluetoothDevice,
            connectionLock: ConnectionLock,
            requestBigMtu: Boolean
        ): GattConnection {
            val worker = MonitoredThreads.handlerThread("$name-gatt-worker").also(HandlerThread::start)
            val handler = Handler(worker.looper)
            val connectionCallback = GattConnectionImpl(
                device.address,
                GattExecutorImpl(handler),
                connectionLock,
                ServicesFactoryImpl(),
                requestBigMtu
            )
            // autoConnect is false, so the platform makes a direct connection attempt instead of
            // waiting for the device to appear.
            if (device.connectGatt(
                    context, false,
                    GattCallbackWrapper(handler, connectionCallback)
                ) == null
            ) {
                // A null result means no GATT client was created, so the worker thread started
                // above is stopped before the IOException leaves.
                worker.quit()
                throw IOException("Can't open GATT connection")
            }
            return connectionCallback
        }
    }
}
