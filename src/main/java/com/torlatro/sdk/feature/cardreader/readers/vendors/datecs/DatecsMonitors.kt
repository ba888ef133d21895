/*
 * Reacts to each registered reader's state changes on the events loop. The base class keeps one
 * observer per device address. register builds the observer through the subclass, records it and
 * attaches it to the reader's state. forget detaches it and then lets the subclass clean up. The
 * sleep monitor keeps a delayed sleep check scheduled only while the reader is in deep sleep. The
 * stay-awake monitor holds a partial wake lock while the state is InTransaction or Updating, and
 * releases it on any other state.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import android.os.PowerManager
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import java.util.concurrent.TimeUnit

private const val CHECK_SLEEP_DELAY_SECONDS = 30L

/**
 * Registers one observer per reader and drops it again on forget.
 */
internal abstract class ReaderStateObservers(private val loop: EventsLoop) : ReaderStateManager {
    /**
     * Keyed by device address. The reader is kept in the pair so forget can detach from the right
     * state without the caller passing it. Touched only under synchronized(this).
     */
    private val observers = mutableMapOf<String, Pair<Reader, StateObserver<ReaderState>>>()

    protected abstract fun observer(tag: String, reader: Reader): StateObserver<ReaderState>

    protected open fun onForget(tag: String) = Unit

    override fun register(deviceAddress: String, model: ReaderModel, reader: Reader) {
        val observer = observer(deviceAddress, reader)
        synchronized(this) {
            // A second register for the same address throws before replacing anything, so the
            // first observer stays attached and the newly built one is never attached.
            if (observers.containsKey(deviceAddress)) throw AssertionError("Reader with tag '$deviceAddress' already registered")
            observers[deviceAddress] = reader to observer
        }
        reader.state.addObserver(observer, loop)
    }

    override fun forget(deviceAddress: String) {
        // The entry is removed under the lock and detached outside it. For an address that was
        // never registered nothing is detached, but onForget still runs.
        synchronized(this) { observers.remove(deviceAddress) }?.let { (reader, observer) -> reader.state.removeObserver(observer) }
        onForget(deviceAddress)
    }
}

/**
 * A reader in deep sleep is asked every [CHECK_SLEEP_DELAY_SECONDS] seconds whether it woke up,
 * which reconnects it once it has.
 */
internal class DatecsSleepMonitor(private val loop: EventsLoop) : ReaderStateObservers(loop) {

    override fun observer(tag: String, reader: Reader) = StateObserver<ReaderState> { state ->
        val task = "sleep-monitor-$tag"
        // Cancelling on every state change drops a pending check once the reader leaves DeepSleep.
        // A repeated DeepSleep restarts the 30-second delay rather than adding a second task.
        loop.cancel(task)
        if (state is DatecsReader.State.DeepSleep) {
            loop.schedule(task, CHECK_SLEEP_DELAY_SECONDS, TimeUnit.SECONDS) { reader.command(DatecsReaderCommand.CheckSleep) }
        }
    }

    override fun onForget(tag: String) = loop.cancel("sleep-monitor-$tag")
}

/**
 * Keeps the device awake while a reader is in a payment or a software update, so neither is cut
 * off by the phone going to sleep.
 */
internal class DatecsStayAwakeMonitor(
    private val powerManager: PowerManager,
    loop: EventsLoop,
) : ReaderStateObservers(loop) {
    private val wakeLocks = mutableMapOf<String, PowerManager.WakeLock>()

    override fun observer(tag: String, reader: Reader) = StateObserver<ReaderState> { state ->
        if (state is ReaderState.InTransaction || state is ReaderState.Updating) acquire(tag) else release(tag)
    }

    @Synchronized
    private fun acquire(tag: String) {
        wakeLocks.getOrPut(tag) {
            // One lock per address, created on first need. With reference counting off, a single
            // release frees it. The isHeld check skips acquiring again when several transaction
            // states arrive in a row.
            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "torlatro:reader-$tag").apply { setReferenceCounted(false) }
        }.takeUnless { it.isHeld }?.acquire()
    }

    @Synchronized
    private fun release(tag: String) {
        // Dropping the lock from the map means the next transaction creates a new one. An address
        // with no lock is a no-op, so onForget after a normal release does nothing.
        wakeLocks.remove(tag)?.takeIf { it.isHeld }?.release()
    }

    override fun onForget(tag: String) = release(tag)
}
