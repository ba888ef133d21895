/*
 * Scans over Bluetooth for card readers of one configured model and keeps the outcome as a state
 * machine. Actions go through action() onto the events loop, or come straight from the scanner
 * thread. Each one is reduced by the reduce overload for the current state, and mutate then runs
 * side effects on each transition: it starts the scanner thread, closes the scanner, and adds or
 * removes the availability observer. The scanner thread reports ScannerStarted, then DeviceFound
 * or DeviceLost, and always ends with ScannerThreadStopped. StoppingScanner keeps the state to
 * enter once that last report arrives, while Done and Failed ignore every action.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEventType
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.AdvertData
import java.io.IOException
import java.util.concurrent.TimeoutException

internal class ReaderScannerImpl(
    private val bluetooth: Bluetooth,
    private val configuration: ReaderScannerConfiguration,
    private val threadFactory: MonitoredThreads = MonitoredThreads,
    private val eventsLoop: EventsLoop = EventsLoop.readers,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
    initialState: ReaderScanner.State = ReaderScanner.State.Initial,
) : ReaderScanner {
    /**
     * Joins the model with the identity hash, so the logs and thread names of scanners for the
     * same model stay apart.
     */
    private val tag: String = "${configuration.readerModel}-${hashCode()}"

    private val logger: Log = Log.readerScanner.get(tag)

    /**
     * Queues the action on the events loop, so a caller's action is reduced there and not on the
     * calling thread.
     */
    override fun action(action: ReaderScanner.Action) {
        eventsLoop.post {
            actionInternal(action)
        }
    }

    /**
     * Runs reduce inside state.update and logs old and new state. An invalid action throws
     * IllegalTransitionException from inside the update. doScan also calls this directly from the
     * scanner thread and uses its Boolean result.
     */
    private fun actionInternal(action: ReaderScanner.Action) =
        state.update {
            reduce(it, action).also { state ->
                logger.d("State: $it -> $state. Action: $action")
            }
        }

    /**
     * Turns availability states into internal actions, and ignores any other state. It is
     * registered with eventsLoop, so its actions are queued like external ones.
     */
    private val readerConnectionAvailabilityObserver = object : StateObserver<ReaderConnectionAvailabilityChecker.State> {
        override fun onNext(state: ReaderConnectionAvailabilityChecker.State) {
            when {
                state is ReaderConnectionAvailabilityChecker.State.Available -> action(ReaderScanner.Action.Internal.ReaderConnectionAvailable)
                state is ReaderConnectionAvailabilityChecker.State.BluetoothDisabled -> action(ReaderScanner.Action.Internal.BluetoothDisabled)
            }
        }
    }

    /**
     * Each update passes old and new state to mutate, which holds all side effects; reduce stays
     * free of them.
     */
    override val state: MutableState<ReaderScanner.State> = MutableState.create(initialState, ::mutate)

    internal fun mutate(old: ReaderScanner.State, state: ReaderScanner.State) {
        // Fires only on entering InitializingScanner. A ReaderConnectionAvailable that keeps the
        // state in InitializingScanner therefore starts no second thread.
        if (old !is ReaderScanner.State.InitializingScanner && state is ReaderScanner.State.InitializingScanner) {
            threadFactory.thread("readers-scanner-$tag") {
                doScan()
            }.start()
        }
        // Closes the old state's scanner on any move out of Scanning, such as Scanning to
        // StoppingScanner on Select. Device updates go from Scanning to Scanning and keep the
        // scanner open.
        if (old is ReaderScanner.State.Scanning && state !is ReaderScanner.State.Scanning) {
            old.scanner.close()
        }

        if (readerConnectionAvailabilityChecker != null) {
            // Adds the observer on the edge into a listening state and removes it on the edge out,
            // so it is registered at most once. For example, Initial to InitializingScanner adds
            // it, BluetoothDisabled to InitializingScanner keeps it, and Scanning to
            // StoppingScanner removes it.
            if (!listenToReaderConnectionAvailability(old) && listenToReaderConnectionAvailability(state)) {
                readerConnectionAvailabilityChecker.state.addObserver(readerConnectionAvailabilityObserver, eventsLoop)
            }
            if (listenToReaderConnectionAvailability(old) && !listenToReaderConnectionAvailability(state)) {
                readerConnectionAvailabilityChecker.state.removeObserver(readerConnectionAvailabilityObserver)
            }
        }
    }

    /**
     * Listening states are those whose reducers react to availability. BluetoothDisabled restarts
     * on Available, while InitializingScanner and Scanning stop on BluetoothDisabled.
     */
    private fun listenToReaderConnectionAvailability(state: ReaderScanner.State): Boolean {
        return when (state) {
            is ReaderScanner.State.Initial -> false
            is ReaderScanner.State.BluetoothDisabled -> true
            is ReaderScanner.State.InitializingScanner -> true
            is ReaderScanner.State.Scanning -> true
            is ReaderScanner.State.StoppingScanner -> false
            is ReaderScanner.State.Done -> false
            is ReaderScanner.State.Failed -> false
        }
    }

    /**
     * Runs on its own thread. `use` closes the scanner when the block ends. Events are read only
     * if the ScannerStarted update returns true. Each event whose item fails isDesiredModel is
     * dropped before it is reduced.
     */
    private fun doScan() {
        logger.d("Starting scanner thread")
        try {
            bluetooth.scan(configuration.scannerSettings).use { scanner ->
                if (actionInternal(ReaderScanner.Action.Internal.ScannerStarted(scanner)))
                    // Reads scan events until the scanner returns null
                    generateSequence { scanner.next() }
                        .filter { configuration.isDesiredModel(it.item) }
                        .map {
                            // Any event type other than DeviceFound is treated as a loss of the
                            // device.
                            if (it.type == ScanEventType.DeviceFound)
                                ReaderScanner.Action.Internal.DeviceFound(it.item, configuration.isPowerOn(it.item))
                            else
                                ReaderScanner.Action.Internal.DeviceLost(it.item)
                        }.forEach(::actionInternal)
            }
        } catch (e: SecurityException) {
            // SecurityException, IOException and TimeoutException are only logged. Any other
            // throwable still runs finally and then leaves the thread.
            logger.e("Scanning error", e)
        } catch (e: IOException) {
            logger.e("Scanning error", e)
        } catch (e: TimeoutException) {
            logger.e("Scanning error", e)
        } finally {
            // Always reported. It moves StoppingScanner to its pending nextState, and it turns
            // InitializingScanner or Scanning into Failed(Failed) when the thread ends by itself.
            actionInternal(ReaderScanner.Action.Internal.ScannerThreadStopped)
            logger.d("Scanner thread stopped")
        }
    }

    /**
     * Devices are keyed by address. From [A on], finding A on returns the same state, so changes
     * to rssi or name alone are not applied. Finding A off replaces A in place, and finding B
     * appends it.
     */
    private fun onDeviceFound(current: ReaderScanner.State.Scanning, device: Device): ReaderScanner.State.Scanning {
        val devices = current.devices.toMutableList()
        val i = devices.indexOfFirst { it.address == device.address }
        if (i != -1) {
            if (devices[i].isPowerOn == device.isPowerOn) return current
            devices[i] = device
        } else
            devices += device
        return ReaderScanner.State.Scanning(devices, current.scanner)
    }

    /**
     * Removes by address. When nothing was removed, current is returned unchanged, so a loss
     * report for an unlisted device creates no new state.
     */
    private fun onDeviceLost(current: ReaderScanner.State.Scanning, device: Device): ReaderScanner.State.Scanning {
        val devices = current.devices.filter { it.address != device.address }
        return if (current.devices.size == devices.size) current else ReaderScanner.State.Scanning(devices, current.scanner)
    }

    /**
     * Sends the action to the overload for the runtime type of current; each branch's smart cast
     * picks it.
     */
    private fun reduce(current: ReaderScanner.State, action: ReaderScanner.Action): ReaderScanner.State =
        when (current) {
            is ReaderScanner.State.Initial -> reduce(current, action)
            is ReaderScanner.State.BluetoothDisabled -> reduce(current, action)
            is ReaderScanner.State.InitializingScanner -> reduce(current, action)
            is ReaderScanner.State.Scanning -> reduce(current, action)
            is ReaderScanner.State.StoppingScanner -> reduce(current, action)
            is ReaderScanner.State.Done -> reduce(current, action)
            is ReaderScanner.State.Failed -> reduce(current, action)
        }

    /**
     * No thread exists yet, so Stop goes straight to Failed(Cancelled) with no StoppingScanner
     * step.
     */
    private fun reduce(current: ReaderScanner.State.Initial, action: ReaderScanner.Action): ReaderScanner.State =
        when (action) {
            is ReaderScanner.Action.Start -> ReaderScanner.State.InitializingScanner
            is ReaderScanner.Action.Stop -> ReaderScanner.State.Failed(ReaderScanner.Error.Cancelled)
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Available leads back to InitializingScanner, and mutate then starts a fresh scanner thread.
     */
    private fun reduce(current: ReaderScanner.State.BluetoothDisabled, action: ReaderScanner.Action): ReaderScanner.State =
        when (action) {
            is ReaderScanner.Action.Internal.ReaderConnectionAvailable -> ReaderScanner.State.InitializingScanner
            is ReaderScanner.Action.Internal.BluetoothDisabled -> current
            is ReaderScanner.Action.Stop -> ReaderScanner.State.Failed(ReaderScanner.Error.Cancelled)
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Leaving InitializingScanner for anything but Scanning or Failed goes through
     * StoppingScanner, because the thread is already running and has to report its stop.
     */
    private fun reduce(current: ReaderScanner.State.InitializingScanner, action: ReaderScanner.Action): ReaderScanner.State =
        when (action) {
            is ReaderScanner.Action.Internal.ScannerStarted -> ReaderScanner.State.Scanning(emptyList(), action.scanner)
            is ReaderScanner.Action.Internal.ReaderConnectionAvailable -> current
            is ReaderScanner.Action.Internal.BluetoothDisabled -> ReaderScanner.State.StoppingScanner(ReaderScanner.State.BluetoothDisabled)
            is ReaderScanner.Action.Stop -> ReaderScanner.State.StoppingScanner(ReaderScanner.State.Failed(ReaderScanner.Error.Cancelled))
            // The thread stopped before ScannerStarted took effect, for example after an exception
            // opening the scanner.
            ReaderScanner.Action.Internal.ScannerThreadStopped -> ReaderScanner.State.Failed(ReaderScanner.Error.Failed)
            else -> throw IllegalTransitionException(current, action)
        }

    private fun reduce(current: ReaderScanner.State.Scanning, action: ReaderScanner.Action): ReaderScanner.State =
        when (action) {
            is ReaderScanner.Action.Internal.ReaderConnectionAvailable -> current
            is ReaderScanner.Action.Internal.BluetoothDisabled -> ReaderScanner.State.StoppingScanner(ReaderScanner.State.BluetoothDisabled)
            is ReaderScanner.Action.Select -> current.devices.find { it.address == action.tag }?.let {
                ReaderScanner.State.StoppingScanner(ReaderScanner.State.Done(it))
            } ?: current
            is ReaderScanner.Action.Stop -> ReaderScanner.State.StoppingScanner(ReaderScanner.State.Failed(ReaderScanner.Error.Cancelled))
            is ReaderScanner.Action.Internal.DeviceLost -> onDeviceLost(current, toDevice(action.scanResult, false))
            is ReaderScanner.Action.Internal.DeviceFound -> onDeviceFound(current, toDevice(action.scanResult, action.isPowerOn))
            // Reached when the scan loop ends without a stop being requested, for example after a
            // caught exception or the end of the sequence.
            ReaderScanner.Action.Internal.ScannerThreadStopped -> ReaderScanner.State.Failed(ReaderScanner.Error.Failed)
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Waits for the thread's final report, dropping late events and repeated requests. Stop turns
     * a pending Done or BluetoothDisabled into Failed(Cancelled) but keeps a Failed already
     * pending.
     */
    private fun reduce(current: ReaderScanner.State.StoppingScanner, action: ReaderScanner.Action): ReaderScanner.State =
        when (action) {
            is ReaderScanner.Action.Internal.ScannerStarted,
            is ReaderScanner.Action.Internal.DeviceFound,
            is ReaderScanner.Action.Internal.DeviceLost,
            is ReaderScanner.Action.Internal.ReaderConnectionAvailable,
            is ReaderScanner.Action.Internal.BluetoothDisabled,
            is ReaderScanner.Action.Select,
            -> current
            is ReaderScanner.Action.Stop -> if (current.nextState is ReaderScanner.State.Failed) current else ReaderScanner.State.StoppingScanner(ReaderScanner.State.Failed(ReaderScanner.Error.Cancelled))
            // The only way out of StoppingScanner, and it enters whatever state was stored when
            // stopping began.
            ReaderScanner.Action.Internal.ScannerThreadStopped -> current.nextState
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Done and Failed are terminal: every action, including Start, returns them unchanged.
     */
    private fun reduce(current: ReaderScanner.State.Done, action: ReaderScanner.Action): ReaderScanner.State =
        current

    private fun reduce(current: ReaderScanner.State.Failed, action: ReaderScanner.Action): ReaderScanner.State =
        current

    /**
     * A missing name becomes empty. Color falls back to Unknown when AdvertData.wrap gives null.
     * The code is the name with a fixed leading prefix removed when present.
     */
    private fun toDevice(scanResult: ScanResult, isPowerOn: Boolean) = Device(
        name = scanResult.name.orEmpty(),
        color = AdvertData.wrap(scanResult.manufacturerData)?.getColor() ?: ReaderColor.Unknown,
        code = scanResult.name?.removePrefix("zalsaVel ").orEmpty(),
        address = scanResult.address,
        rssi = scanResult.rssi,
        isPowerOn = isPowerOn,
    )

    /**
     * It derives from AssertionError, an Error, so the Exception catches in doScan do not catch it
     * when it is thrown from the scanner thread.
     */
    class IllegalTransitionException(state: ReaderScanner.State, action: ReaderScanner.Action) :
        AssertionError("Invalid action $action in state $state")
}
