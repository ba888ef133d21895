/*
 * Holds a caller until the controller reports a Connecting state for one address, so only one
 * connection attempt proceeds at a time. lock() moves from idle to trying, subscribes to
 * controller state on the events loop and waits. A Working state makes it ask the controller to
 * Connect. A matching Connecting state moves it to connect and wakes the waiter, while Disabled or
 * Stopped moves it to failed. After success the state stays at connect until unlock() reports
 * Connected and returns to idle; timeout, failure and interruption reset to idle inside lock().
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ConnectionLockImpl(
    private val address: String,
    private val bluetooth: BluetoothController,
    private val eventsLoop: EventsLoop
) : ConnectionLock {
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()
    private var lockState = CONNECTION_STATE_IDLE

    // State transitions since the last lock, dumped on a nested lock attempt
    private val logBuffer = mutableListOf<String>()

    @Throws(IOException::class)
    override fun lock(tag: String, timeout: Long, timeUnit: TimeUnit): Boolean {
        lock.withLock {
            // The state stays at connect after a successful lock, so calling lock() again without
            // unlock() lands here; the buffered transitions are logged before failing.
            if (lockState != CONNECTION_STATE_IDLE) {
                logBuffer.mapIndexed { i, s -> "$i: $s" }.joinToString("\n").let { Log.bluetooth.d(it) }
                throw AssertionError("Nested lock attempt state=$lockState")
            }

            logBuffer.clear()
            "lock(state=${lockState.toDescription()}, tag=$tag)".let {
                Log.bluetooth.d(it)
                logBuffer.add(it)
            }

            lockState = CONNECTION_STATE_TRYING_TO_CONNECT

            bluetooth.state.addObserver(observer, eventsLoop)
            try {
                // After a wakeup only the failed state is an error; the connect state is success.
                if (condition.await(timeout, timeUnit)) {
                    if (lockState == CONNECTION_STATE_FAILED) {
                        lockState = CONNECTION_STATE_IDLE
                        throw IOException("Failed to switch to connecting state")
                    }
                    return true
                }
                lockState = CONNECTION_STATE_IDLE
                return false
            } catch (exc: InterruptedException) {
                lockState = CONNECTION_STATE_IDLE
                throw IOException(exc)
            } finally {
                // With the observer removed, later controller states leave lockState alone until
                // the next lock().
                bluetooth.state.removeObserver(observer)
                Log.bluetooth.d("Connection locker unlocked")
            }
        }
    }

    private fun onDisabled() = lock.withLock {
        "onDisabled(state=${lockState.toDescription()})".let {
            Log.bluetooth.d(it)
            logBuffer.add(it)
        }
        if (lockState != CONNECTION_STATE_TRYING_TO_CONNECT) return@withLock

        lockState = CONNECTION_STATE_FAILED
        // signal wakes one waiter, which is enough because a second lock() fails the nested check
        // instead of waiting.
        condition.signal()
    }

    private fun onStopped() = lock.withLock {
        "onStopped(state=${lockState.toDescription()})".let {
            Log.bluetooth.d(it)
            logBuffer.add(it)
        }
        if (lockState != CONNECTION_STATE_TRYING_TO_CONNECT) return@withLock

        lockState = CONNECTION_STATE_FAILED
        condition.signal()
    }

    /**
     * Connecting events for other addresses are ignored.
     */
    private fun onConnecting(state: Bluetooth.State.Connecting) = when (state.address) {
        address -> lock.withLock {
            "onConnecting(state=${lockState.toDescription()})".let {
                Log.bluetooth.d(it)
                logBuffer.add(it)
            }
            if (lockState != CONNECTION_STATE_TRYING_TO_CONNECT) return@withLock
            lockState = CONNECTION_STATE_CONNECT
            condition.signal()
        }
        else -> Unit
    }

    override fun unlock() = lock.withLock {
        "unlock(state=${lockState.toDescription()})".let {
            Log.bluetooth.d(it)
            logBuffer.add(it)
        }
        // Connected is reported only when the lock had succeeded; after a failure, or without a
        // lock, unlock only resets to idle.
        if (lockState == CONNECTION_STATE_CONNECT) {
            bluetooth.action(BluetoothController.Action.Connected(address))
        }
        lockState = CONNECTION_STATE_IDLE
    }

    /**
     * The state is checked under the lock, but the Connect action is sent after the lock is
     * released.
     */
    private fun onWorking() {
        val connect = lock.withLock {
            "onWorking(state=${lockState.toDescription()})".let {
                Log.bluetooth.d(it)
                logBuffer.add(it)
            }
            lockState == CONNECTION_STATE_TRYING_TO_CONNECT
        }
        if (connect) bluetooth.action(BluetoothController.Action.Connect(address))
    }

    /**
     * Readable state names for the log; any unlisted value prints as Unknown.
     */
    private fun Int.toDescription(): String = when (this) {
        CONNECTION_STATE_IDLE -> "Idle"
        CONNECTION_STATE_TRYING_TO_CONNECT -> "TryingToConnect"
        CONNECTION_STATE_CONNECT -> "Connect"
        CONNECTION_STATE_FAILED -> "Failed"
        else -> "Unknown"
    }


    private val observer = object : StateObserver<Bluetooth.State> {
        override fun onNext(state: Bluetooth.State) = when (state) {
            is Bluetooth.State.Disabled -> onDisabled()
            is Bluetooth.State.Connecting -> onConnecting(state)
            is Bluetooth.State.Working -> onWorking()
            is Bluetooth.State.Stopped -> onStopped()
            else -> Unit
        }
    }
}
