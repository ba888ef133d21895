/*
 * Gives lazy, shared access to one GATT connection for a device, rebuilding it when the cached one
 * is no longer valid. The gatt getter scans for unbonded devices first. It then, under a local
 * lock, takes the global connection lock and builds the connection through the injected factory. A
 * Bluetooth state observer on the events loop sets isStopped and drops the connection on Disabled
 * or Stopped. While isStopped is set, the getter throws until Working is seen.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothDevice
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothScannerHelper
import com.torlatro.sdk.feature.cardreader.bluetooth.ConnectionLock
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEvent
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerType
import com.torlatro.sdk.feature.cardreader.bluetooth.Service
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class BlePeripheralImpl constructor(
    bluetooth: Bluetooth,
    loop: EventsLoop,
    private val device: BluetoothDevice,
    private val scanner: BluetoothScannerHelper,
    private val connectionLock: ConnectionLock,
    private val gattConnectionFactory: (String) -> GattConnection,
) : BlePeripheral {

    private val lock = ReentrantLock()
    /**
     * Scan filter limited to this device's address; it is used only to find unbonded devices.
     */
    private val filter = ScannerSettings.Builder(ScannerType.LowEnergy).address(device.address).build()

    /**
     * Volatile so that the unlocked fast path in gatt sees connections set or cleared on other
     * threads.
     */
    @Volatile
    private var _gatt: GattConnection? = null

    @Volatile
    private var isStopped: Boolean = false

    override val address: String = device.address

    val gatt: GattConnection
        @Throws(IOException::class)
        get() {

            if (isStopped) throw IOException("Peripheral is stopped")

            _gatt?.takeIf { it.isValid }?.let {
                return it
            }

            // Unbonded devices have to be found by a scan before connecting
            if (device.bondState != BluetoothDevice.BOND_BONDED) {

                // The scan runs outside the lock for up to 40 seconds. A timeout or a null event
                // fails with an IOException, and use closes the scanner either way.
                scanner.newScanner(filter).use {

                    val event: ScanEvent? = try {
                        it.next(40L, TimeUnit.SECONDS)
                    } catch (ex: TimeoutException) {
                        null
                    }

                    if (event == null) {
                        throw IOException("The device lookup failed")
                    }
                }
            }

            lock.withLock {
                if (isStopped) throw IOException("Peripheral is stopped")

                // Checks again under the lock, since another thread may have connected while this
                // one scanned or waited.
                _gatt?.takeIf { it.isValid }?.let { return it }
                // The connection lock stays held after a successful build; this getter releases it
                // only when the factory throws.
                if (!connectionLock.lock("BlePeripheral", 5, TimeUnit.SECONDS)) {
                    throw IOException("GATT connection timeout")
                }

                try {
                    return gattConnectionFactory(device.name ?: device.address)
                        .also { _gatt = it }
                } catch (ex: Exception) {
                    connectionLock.unlock()
                    throw ex
                }
            }
        }

    override val services: List<Service>
        @Throws(IOException::class, InterruptedException::class)
        get() = gatt.services

    init {

        bluetooth.state.addObserver(
            {
                when (it) {
                    is Bluetooth.State.Disabled -> lock.withLock {
                        isStopped = true
                        _gatt?.disable()
                        _gatt = null
                    }
                    is Bluetooth.State.Stopped -> lock.withLock {
                        isStopped = true
                        _gatt?.shutdown()
                        _gatt = null
                    }
                    is Bluetooth.State.Working -> {
                        isStopped = false
                    }
                    else -> Unit
                }
            },
            loop,
        )
    }

    /**
     * With no connection, the callback runs immediately on the caller's thread.
     */
    override fun setOnShutdownCallback(callback: (() -> Unit)?) {
        val gatt = _gatt

        if (gatt != null) {
            gatt.setOnShutdownCallback(callback)
        } else {
            callback?.invoke()
        }
    }
}
