/*
 * Finds and bonds Bluetooth taximeter devices on behalf of an Activity. startDiscovery checks
 * permissions and adapter state, then launches a job in the given scope. That job first sends
 * already bonded connectable devices into a rendezvous channel, then starts adapter discovery and
 * forwards devices from a discovery broadcast receiver until the adapter goes idle or a timeout
 * passes. discoveryJob is the shared state: only one discovery may run at a time, and
 * stopDiscovery cancels and clears it. tryBind keeps a bind receiver registered for a single bond
 * attempt.
 */
package com.landavik.sdk

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

class AndroidTaximeterDeviceManager(
    private val activity: Activity,
    private val scope: CoroutineScope,
) {
    /**
     * Resolved at construction, so creating the manager throws BluetoothNotSupported on hardware
     * without a Bluetooth adapter.
     */
    private val adapter =
        (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            ?: throw DeviceFinderException.BluetoothNotSupported()

    /**
     * The getter rebuilds the list on every access: API 31 and up needs connect, scan and fine
     * location, API 29–30 needs fine location, and older releases need coarse location.
     */
    private val requiredPermissions: List<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            listOf(
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }

    /**
     * Non-null while a discovery job is registered, which blocks a second startDiscovery.
     * stopDiscovery clears it, and the job clears it when it ends by itself.
     */
    private var discoveryJob: Job? = null

    companion object {
        private const val DISCOVER_DEVICE_CHECK_INTERVAL_MS = 100L
        private const val DISCOVER_DEVICE_TIMEOUT_MS = 1000L * 90L
    }

    /**
     * Returns nothing when the adapter is on and throws BluetoothNotEnabled otherwise.
     */
    private fun isBluetoothEnabled() {
        if (!adapter.isEnabled) {
            throw DeviceFinderException.BluetoothNotEnabled()
        }
    }

    /**
     * Returns true only when the device's bond state reads BOND_BONDED after any bond attempt has
     * been made.
     */
    suspend fun tryBind(device: TaximeterDevice): Boolean {
        val receiver = TaximeterBindBroadcastReceiver.register(activity)
        return try {
            val bluetoothDevice = adapter.getRemoteDevice(device.details)
            // A device already in BOND_BONDING skips createBond, and the check below then yields
            // false.
            if (bluetoothDevice.bondState == BluetoothDevice.BOND_NONE) {
                val bondingStarted = receiver.createBond(bluetoothDevice)
                if (!bondingStarted) {
                    return false
                }
            }
            bluetoothDevice.bondState == BluetoothDevice.BOND_BONDED
        } catch (e: Exception) {
            // Any failure, including a bad address passed to getRemoteDevice, is wrapped as
            // Unknown.
            throw DeviceFinderException.Unknown(e)
        } finally {
            // Runs on every exit, including the early return of false.
            TaximeterBindBroadcastReceiver.unregister(activity, receiver)
        }
    }

    // Start Discovery
    fun startDiscovery(): ReceiveChannel<TaximeterDevice> {
        // These checks throw synchronously to the caller, before any job exists.
        checkPermissions()
        isBluetoothEnabled()

        val channel = Channel<TaximeterDevice>()

        if (discoveryJob != null) {
            throw DeviceFinderException.DiscoveryInProgress()
        }

        // The job runs in the caller's scope, so cancelling that scope also ends discovery.
        // discoveryJob is set before the method returns, so an immediate second call throws
        // DiscoveryInProgress.
        discoveryJob = scope.launch {
            val receiver = TaximeterDiscoveryBroadcastReceiver.register(activity)

            try {
                // Bonded devices come first. Each send suspends until the consumer takes the
                // device.
                adapter.bondedDevices
                    .forEach { bondedDevice ->
                        if (bondedDevice.isConnectableDevice()) {
                            channel.send(TaximeterDevice(bondedDevice))
                        }
                    }

                // Cancelling first makes a discovery that is already running restart instead of
                // leaving startDiscovery to report failure.
                val didCancel = adapter.cancelDiscovery()
                val didStart = adapter.startDiscovery()
                Log.d("DeviceFinder", "startDiscovery[${adapter.isEnabled}]: didCancel($didCancel) -> didStart($didStart)")

                // Launch radio based device search
                launch {
                    try {
                        for (receivedDevice in receiver.channel) {
                            // The channel is rendezvous, so send suspends until the consumer
                            // takes this device. A closed channel ends the loop.
                            channel.send(TaximeterDevice(receivedDevice))
                        }
                    } catch (e: Exception) {
                        // Also reached when the outer channel is closed in finally while this
                        // child is still sending.
                        Log.d("DeviceFinder", "startDiscovery(): receiver.channel closed")
                    }
                }

                // Polling until adapter.isDiscovering == false
                waitForDiscoveryToFinish()
            } catch(e: CancellationException) {
                // Kotlin's coroutine CancellationException aliases this class, so a cancelled job
                // lands here.
                Log.d("DeviceFinder", "startDiscovery(): Job cancelled")
            } finally {
                // The consumer's loop over the channel ends because the channel is closed on every
                // exit.
                TaximeterDiscoveryBroadcastReceiver.unregister(activity, receiver)
                channel.close()
                // When stopDiscovery has already cleared or replaced discoveryJob, the identity
                // check fails, so this job does not cancel a newer run.
                if (discoveryJob === coroutineContext[Job]) {
                    stopDiscovery()
                }
            }
        }

        return channel
    }

    @SuppressLint("MissingPermission")
    private suspend fun waitForDiscoveryToFinish() {
        // Polling every 100 ms allows at most about 900 checks within the 90-second timeout.
        // withTimeoutOrNull returns null instead of throwing, so the caller reaches its finally
        // block either way.
        withContext(Dispatchers.Default) {
            var hasStarted = false
            // Waits until the adapter is seen discovering and then seen idle again. If discovery
            // never reports starting, the wait ends after DISCOVER_DEVICE_TIMEOUT_MS.
            withTimeoutOrNull(DISCOVER_DEVICE_TIMEOUT_MS) {
                // For example, idle, discovering, discovering, idle: the first poll keeps looping,
                // the second sets hasStarted, and the fourth breaks.
                while (!hasStarted || adapter.isDiscovering) {
                    // Lets a cancelled job stop between polls, even before delay is reached.
                    coroutineContext.ensureActive()

                    if (!hasStarted && adapter.isDiscovering) {
                        hasStarted = true
                    }
                    if (hasStarted && !adapter.isDiscovering) break

                    delay(DISCOVER_DEVICE_CHECK_INTERVAL_MS)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun stopDiscovery() {
        // Clearing the field before the job's finally runs makes that block skip its own
        // stopDiscovery call.
        discoveryJob?.cancel()
        discoveryJob = null
        // Runs after the job is cancelled, so a missing permission or disabled GPS throws here and
        // leaves adapter discovery running.
        checkPermissions()
        adapter.cancelDiscovery()
    }

    /**
     * Missing permissions are requested with request code 0, and the method then throws without
     * waiting for the user, so the caller must retry once they are granted.
     */
    private fun checkPermissions() {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        val missingPermissions = permissions.filterNot {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }

        if (missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missingPermissions.toTypedArray(), 0)
            throw DeviceFinderException.MissingPermissions()
        }

        // A disabled GPS provider blocks discovery even when all permissions are granted.
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        if (!isGpsEnabled) {
            throw DeviceFinderException.GpsNotEnabled()
        }
    }
}
