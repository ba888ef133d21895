/*
 * Finds taximeter Bluetooth devices and hands each one to consumers through foundDeviceChannel as
 * a TaximeterDevice. A caller registers the discovery broadcast receiver first, because
 * startDiscovery and tryBind use it. startDeviceSearch sends already bonded devices that pass
 * isConnectableDevice, then starts discovery. startDiscovery forwards the receiver's channel into
 * foundDeviceChannel on the given scope and polls the adapter until discovery has begun and ended
 * or the timeout passes. It then closes the channel and replaces it with a fresh one.
 */
package com.landavik.sdk

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import java.util.UUID

class AndroidTaximeterDeviceFinder @Throws(IOException::class) constructor(private val activity: Activity, private val scope: CoroutineScope) {
    companion object {
        /**
         * Upper bound for one discovery run: 90000 ms is 90 seconds, after which polling stops and
         * the channel is closed anyway.
         */
        private const val DISCOVER_DEVICE_TIMEOUT_MS = 90000L
        /**
         * Polling period for adapter.isDiscovering; within the 90 s bound this allows about 900
         * checks.
         */
        private const val DISCOVER_DEVICE_CHECK_INTERVAL_MS = 100L
    }

    private var isSearching = false
    private var adapter: BluetoothAdapter
    private var discoveryReceiver: DiscoveryBroadcastReceiver? = null

    /**
     * Replaced after every completed discovery run, so consumers must re-read this property once
     * the old channel closes.
     */
    var foundDeviceChannel = Channel<TaximeterDevice>()
        private set

    /**
     * Throws IOException when the system returns no adapter, so a constructed finder always holds
     * one.
     */
    init {
        val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        adapter = bluetoothManager.adapter ?: throw IOException("Device doesn't support bluetooth")
    }

    /**
     * Signals by throwing rather than returning; startDiscovery lets it propagate, and
     * startDeviceSearch turns it into false.
     */
    @Throws(Exception::class)
    private fun isBluetoothEnabled() {
        if (!adapter.isEnabled) {
            throw Exception("Bluetooth is not enabled")
        }
    }

    /**
     * Each send suspends until a consumer receives the device, so without a reader this call does
     * not get past the bonded devices.
     */
    suspend fun startDeviceSearch(): Boolean {
        if (!hasPermissions()) return false

        // Searching bonded devices first
        adapter.bondedDevices.forEach { connectableDevice ->
            if (connectableDevice.isConnectableDevice()) {
                foundDeviceChannel.send(TaximeterDevice(connectableDevice))
            }
        }

        // Any exception from discovery, including Bluetooth being off, becomes false.
        return try {
            startDiscovery()
        } catch (ex: Exception) {
            false
        }
    }

    /**
     * Returns true only if the bond state read after the optional bond request is BOND_BONDED;
     * without a registered receiver no bond is requested.
     */
    suspend fun tryBind(device: TaximeterDevice): Boolean {
        val bluetoothDevice = adapter.getRemoteDevice(device.details)

        if (bluetoothDevice.bondState == BluetoothDevice.BOND_NONE) {
            discoveryReceiver?.createBond(bluetoothDevice)
        }

        return bluetoothDevice.bondState == BluetoothDevice.BOND_BONDED
    }

    suspend fun startDiscovery(): Boolean {
        if (!hasPermissions()) {
            return false
        }

        // Without a registered receiver there is no source of found devices, so discovery is not
        // started.
        val receiver = discoveryReceiver ?: return false

        isBluetoothEnabled()

        try {
            if (!adapter.startDiscovery()) return false

            scope.launch {
                // Forward devices found by the receiver until either channel is closed.
                for (device in receiver.channel) {
                    // send waits until a consumer receives the device.
                    try {
                        foundDeviceChannel.send(TaximeterDevice(device))
                    } catch (ex: ClosedSendChannelException) {
                        return@launch
                    }
                }
            }

            withContext(Dispatchers.Default) {
                var discoveryStarted = false

                // Loop as long we have not started discovery or have not yet finished our discovery.
                // This guards against immediately ending if discovery has not yet started.
                withTimeoutOrNull(DISCOVER_DEVICE_TIMEOUT_MS) {
                    // Example: if isDiscovering never turns true, the loop waits out the full 90
                    // s; once it has been true and then false, the break ends the wait.
                    while (!discoveryStarted || adapter.isDiscovering) {
                        ensureActive()

                        if (!discoveryStarted && adapter.isDiscovering) {
                            discoveryStarted = true
                        }

                        if (discoveryStarted && !adapter.isDiscovering) {
                            break
                        }

                        delay(DISCOVER_DEVICE_CHECK_INTERVAL_MS)
                    }
                }

                // Signal that there are no further devices; the next search delivers on a new channel.
                foundDeviceChannel.close()
                foundDeviceChannel = Channel()
            }

            return true
        } catch (ex: TimeoutCancellationException) {
            return true
        } finally {
            // Runs on every exit after the try is entered, including the early false and
            // exceptions, so discovery is cancelled each time.
            stopDiscovery()
        }
    }

    fun stopDiscovery() {
        if (!hasPermissions()) return

        adapter.cancelDiscovery()
    }

    /**
     * Missing permissions trigger a request with code 0 and a false result, so callers must try
     * again after the user grants them.
     */
    private fun hasPermissions(): Boolean {
        val permissions = when {
            // Android 12 and later also need the Bluetooth scan and connect permissions besides
            // fine location.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            else -> arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }

        val missingPermissions = mutableListOf<String>()

        permissions.forEach { permission ->
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission)
            }
        }

        if (missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missingPermissions.toTypedArray(), 0)
            return false
        }

        return true
    }

    private fun isRegistered() : Boolean = discoveryReceiver != null

    /**
     * Returns false when a receiver is already registered, so repeated calls do not register a
     * second one.
     */
    fun registerDiscoveryBroadcastReceiver() : Boolean {
        if (discoveryReceiver != null) return false

        val newReceiver = DiscoveryBroadcastReceiver(scope)

        val intentFilter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
        }

        try {
            activity.registerReceiver(newReceiver, intentFilter)
            discoveryReceiver = newReceiver
        } catch (ex: Exception) {
            unregisterDiscoveryBroadcastReceiver()
        }

        return true
    }

    /**
     * Errors from unregistering are ignored and the field is cleared regardless, so a later
     * register call creates a new receiver.
     */
    fun unregisterDiscoveryBroadcastReceiver() {
        discoveryReceiver?.let {
            try {
                activity.unregisterReceiver(it)
            } catch (ex: Exception) {}
        }

        discoveryReceiver = null
    }
}

