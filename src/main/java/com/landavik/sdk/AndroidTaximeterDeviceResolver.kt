/*
 * Finds a Bluetooth device that passes isTaximeterDevice, first among bonded devices and then by a
 * discovery scan, which find runs on the IO dispatcher. The discoveryReceiver field, guarded by
 * the instance lock, allows only one scan at a time. Once discovery starts, every exit cancels it
 * and unregisters the receiver. A scan returns the first device from the receiver's channel, or
 * null if discovery stops, the timeout passes, or location permission is missing.
 */
package com.landavik.sdk

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * A resolver class for finding a taximeter bluetooth device.
 */
class AndroidTaximeterDeviceResolver(
    private val activity: Activity,
    private val scope: CoroutineScope
) {
    /**
     * A missing adapter makes construction itself throw, so no instance exists without Bluetooth
     * support.
     */
    private val adapter: BluetoothAdapter =
        (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            ?: throw IOException("Device doesn't support bluetooth")

    /**
     * Non-null exactly while a scan owns a registered receiver.
     */
    private var discoveryReceiver: DiscoveryBroadcastReceiver? = null

    private fun verifyBluetooth() {
        if (!adapter.isEnabled) throw IOException("Bluetooth is not enabled")
    }

    /**
     * Discovery runs only when no bonded device matches, and it may still yield null.
     */
    suspend fun find(): BluetoothDevice? = findConnected() ?: withContext(Dispatchers.IO) { discover() }

    /**
     * Throws IOException when Bluetooth is off; returns null when no bonded device matches.
     */
    fun findConnected(): BluetoothDevice? {
        verifyBluetooth()

        return adapter.bondedDevices.firstOrNull { it.isTaximeterDevice() }
    }

    @SuppressLint("MissingPermission")
    suspend fun discover(): BluetoothDevice? {
        verifyBluetooth()

        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The result of the request is not awaited, so the caller must call discover again
            // after the user grants it.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                0
            )
            return null
        }

        // Checking and setting the field under one lock means a second concurrent call throws
        // instead of registering a second receiver.
        val receiver = synchronized(this) {
            if (discoveryReceiver != null)
                throw IOException("Already trying to discover device")
            DiscoveryBroadcastReceiver(scope).also { discoveryReceiver = it }
        }

        try {
            activity.registerReceiver(
                receiver,
                IntentFilter(BluetoothDevice.ACTION_FOUND).apply {
                    addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
                }
            )
        } catch (e: CancellationException) {
            unregisterDiscoveryBroadcastReceiver()
            return null
        }

        return try {
            adapter.startDiscovery()

            val device = withTimeout(DISCOVER_DEVICE_TIMEOUT_MS) {
                val startDiscoveryChannel = Channel<Unit>()

                // Signals once discovery has started and then stopped again without a result
                val poller = launch(Dispatchers.Default) {
                    var hasStartedDiscovery = false

                    // Polls every 100 ms until discovery is seen to start, then until it stops; if
                    // it never starts, only the timeout ends the loop.
                    while (hasStartedDiscovery && adapter.isDiscovering || !hasStartedDiscovery) {
                        if (!hasStartedDiscovery && adapter.isDiscovering) {
                            hasStartedDiscovery = true
                        }

                        if (hasStartedDiscovery && !adapter.isDiscovering) {
                            // The channel has no buffer, so send suspends until the select below
                            // takes the signal.
                            startDiscoveryChannel.send(Unit)
                        }

                        delay(DISCOVER_DEVICE_CHECK_INTERVAL_MS)
                    }
                }

                select<BluetoothDevice?> {
                    // Whichever channel delivers first decides the result, and the poller is then
                    // cancelled.
                    receiver.channel.onReceive { it }
                    startDiscoveryChannel.onReceive { null }
                }.also { poller.cancel() }
            }

            adapter.cancelDiscovery()
            unregisterDiscoveryBroadcastReceiver()

            device
        } catch (e: TimeoutCancellationException) {
            // This must precede the next catch because TimeoutCancellationException is a
            // CancellationException; a timeout becomes null, other cancellation is rethrown.
            adapter.cancelDiscovery()
            unregisterDiscoveryBroadcastReceiver()
            null
        } catch (e: CancellationException) {
            adapter.cancelDiscovery()
            unregisterDiscoveryBroadcastReceiver()
            throw e
        } catch (t: Throwable) {
            adapter.cancelDiscovery()
            unregisterDiscoveryBroadcastReceiver()
            throw t
        }
    }

    @Synchronized
    private fun unregisterDiscoveryBroadcastReceiver() {
        // Clearing the field under the same lock as the check in discover lets the next scan
        // begin.
        discoveryReceiver?.also(activity::unregisterReceiver)
        discoveryReceiver = null
    }

    companion object {
        /**
         * Caps a scan at 90 seconds.
         */
        private const val DISCOVER_DEVICE_TIMEOUT_MS = 90_000L
        private const val DISCOVER_DEVICE_CHECK_INTERVAL_MS = 100L
    }
}
