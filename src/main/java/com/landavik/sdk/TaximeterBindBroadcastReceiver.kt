/*
 * Pairs a Bluetooth device and suspends the caller until the system reports that bonding with that
 * device has finished. Bond-state broadcasts for the current target wake the waiting coroutine
 * through SuspendWait, which also records a wake-up that arrives before the caller has suspended.
 * PIN pairing requests from a device for which isAdapterDevice holds are answered automatically.
 * Call register before createBond so the broadcasts reach this receiver, and call unregister
 * afterwards.
 */
package com.landavik.sdk

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class TaximeterBindBroadcastReceiver : BroadcastReceiver() {
    companion object {
        @Throws(DeviceFinderException.Unknown::class)
        fun register(activity: Activity): TaximeterBindBroadcastReceiver {
            val receiver = TaximeterBindBroadcastReceiver()

            val filter = IntentFilter()
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
            try {
                activity.registerReceiver(receiver, filter)
            } catch (e: Exception) {
                throw DeviceFinderException.Unknown(Exception("Failed to register TaximeterBindBroadcastReceiver"))
            }

            return receiver
        }

        @Throws(DeviceFinderException.Unknown::class)
        fun unregister(activity: Activity, receiver: TaximeterBindBroadcastReceiver) {
            try {
                activity.unregisterReceiver(receiver)
            } catch (e: Exception) {
                throw DeviceFinderException.Unknown(Exception("Failed to unregister TaximeterBindBroadcastReceiver"))
            }
        }
    }

    /**
     * Hands one wake-up from the broadcast thread to a single suspended coroutine.
     */
    private class SuspendWait {
        private var myCont: Continuation<Unit>? = null
        private var pending = false

        /**
         * Clears a pending wake-up left over from an earlier bond attempt, so the next wait does
         * not return at once.
         */
        @Synchronized
        fun reset() {
            pending = false
        }

        suspend fun sleepAndWait() {
            suspendCoroutine<Unit> { cont ->
                val resumeNow = synchronized(this) {
                    if (pending) {
                        pending = false
                        true
                    } else {
                        myCont = cont
                        false
                    }
                }
                // Resumed outside the lock, so the coroutine does not continue while this monitor
                // is still held.
                if (resumeNow) cont.resume(Unit)
            }
        }

        fun resume() {
            val cont = synchronized(this) {
                val c = myCont
                // Cleared before resuming, because resuming a continuation twice throws. A
                // broadcast that finds nothing to resume is kept as pending.
                myCont = null
                if (c == null) pending = true
                c
            }
            cont?.resume(Unit)
        }
    }


    private val suspender = SuspendWait()

    /**
     * Written by createBond and read in onReceive, which may run on another thread.
     */
    @Volatile
    private var bondTarget: BluetoothDevice? = null

    suspend fun createBond(device: BluetoothDevice): Boolean {
        // The reset must come before createBond so that a broadcast caused by this call is not
        // cleared.
        suspender.reset()
        bondTarget = device
        // If the system refuses to start bonding, false is returned and nothing waits.
        if (!device.createBond()) return false
        // Suspends until a bond state other than BOND_BONDING is broadcast for this device.
        // Returns true even when that state is BOND_NONE.
        suspender.sleepAndWait()
        return true
    }

    override fun onReceive(context: Context, intent: Intent) {
        intent.dump()

        when(intent.action) {
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                // Broadcasts that carry no device are ignored.
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    ?: return

                when (device.bondState) {
                    BluetoothDevice.BOND_NONE -> Log.d("DeviceFinder", "Bond: BOND_NONE")
                    BluetoothDevice.BOND_BONDING -> Log.d("DeviceFinder", "Bond: BOND_BONDING")
                    BluetoothDevice.BOND_BONDED -> Log.d("DeviceFinder", "Bond: BOND_BONDED")
                }

                // BOND_BONDING is intermediate. Either BOND_BONDED or BOND_NONE of the device
                // being bonded ends the wait.
                if (device == bondTarget && device.bondState != BluetoothDevice.BOND_BONDING) {
                    suspender.resume()
                }
            }

            BluetoothDevice.ACTION_PAIRING_REQUEST -> {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    ?: return

                // Defaults to 0 when the extra is absent, so the request is not answered.
                val pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 0)

                // Answer PIN pairing requests of the taximeter adapter automatically
                if (pairingVariant == BluetoothDevice.PAIRING_VARIANT_PIN && device.isAdapterDevice()) {
                    val pin = "1234"

                    device.setPin(pin.toByteArray())
                    // abortBroadcast stops this ordered broadcast from reaching receivers of lower
                    // priority.
                    abortBroadcast()
                }
            }
        }
    }
}
