/*
 * Blocks a caller until the device reaches a final bond state, driven by controller state changes
 * delivered on the events loop. bond() sets the trying state under the lock, registers an observer
 * and waits on the condition. A Working state asks the controller to start bonding with this
 * object as the callback, while the Disabled, Stopped and Bonding handlers and onBondStateChanged
 * mark failure or success and wake the waiter. Once waiting starts, bond() removes the observer,
 * sends Bonded for the address and returns to idle on every exit.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothDevice
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class BondingLockImpl(
    private val bluetooth: BluetoothController,
    private val eventsLoop: EventsLoop,
    private val device: BluetoothDevice
) : BondingLock {
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()
    private var bondState = BONDING_STATE_IDLE

    @Throws(IOException::class)
    override fun bond(timeout: Long, timeUnit: TimeUnit): Boolean {
        lock.withLock {
            // await releases the lock, so a second caller can get here while the first is still
            // waiting; it fails at once instead of sharing the state.
            if (bondState != BONDING_STATE_IDLE) throw AssertionError("Nested bond attempt")
            bondState = BONDING_STATE_TRYING_TO_BOND

            // Every handler ignores events unless the state is trying-to-bond, so the state is set
            // before the observer is registered.
            bluetooth.state.addObserver(observer, eventsLoop)
            try {
                // A false return is a timeout; a true return means a handler signalled, and the
                // state then tells failure from success.
                if (condition.await(timeout, timeUnit)) {
                    if (bondState == BONDING_STATE_FAILED) throw IOException("Failed to switch to bonding state")
                    return true
                }
                return false
            } catch (exc: InterruptedException) {
                throw IOException(exc)
            } finally {
                bluetooth.state.removeObserver(observer)
                // Bonded is reported for timeout, failure and interruption as well as success.
                bluetooth.action(BluetoothController.Action.Bonded(device.address))
                // Resetting here lets the next bond() pass the nested check.
                bondState = BONDING_STATE_IDLE
            }
        }
    }

    private fun onDisabled() = lock.withLock {
        if (bondState != BONDING_STATE_TRYING_TO_BOND) return@withLock

        bondState = BONDING_STATE_FAILED
        condition.signalAll()
    }

    private fun onStopped() = lock.withLock {
        if (bondState != BONDING_STATE_TRYING_TO_BOND) return@withLock

        bondState = BONDING_STATE_FAILED
        condition.signalAll()
    }

    /**
     * Runs without the lock and whatever the state. It passes this object so its
     * onBondStateChanged can receive the outcome.
     */
    private fun onWorking() {
        bluetooth.action(BluetoothController.Action.Bond(device.address, this))
    }

    override fun onBondStateChanged(state: Int) {
        // BOND_BONDING is an intermediate state; only a final state wakes the waiter, and
        // a final state of none marks failure.
        if (state == BluetoothDevice.BOND_BONDING) return
        lock.withLock {
            if (bondState != BONDING_STATE_TRYING_TO_BOND) return
            if (state == BluetoothDevice.BOND_NONE) bondState = BONDING_STATE_FAILED
            condition.signalAll()
        }
    }

    private fun onBonding(state: Bluetooth.State.Bonding) {
        if (state.address != device.address) return
        lock.withLock {
            if (bondState != BONDING_STATE_TRYING_TO_BOND) return

            // Already bonded counts as success because bond() treats any state but failed as
            // success. With no bond, createBond() starts pairing, and a false return fails at
            // once. Any other state waits for a later callback.
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                bondState = BONDING_STATE_IDLE
                condition.signalAll()
            } else if (device.bondState == BluetoothDevice.BOND_NONE) {
                if (!device.createBond()) {
                    bondState = BONDING_STATE_FAILED
                    condition.signalAll()
                }
            }
        }
    }

    /**
     * Reacts to four state types and ignores the rest.
     */
    private val observer = object : StateObserver<Bluetooth.State> {
        override fun onNext(state: Bluetooth.State) = when (state) {
            is Bluetooth.State.Disabled -> onDisabled()
            is Bluetooth.State.Stopped -> onStopped()
            is Bluetooth.State.Working -> onWorking()
            is Bluetooth.State.Bonding -> onBonding(state)
            else -> Unit
        }
    }
}
