/*
 * Wraps one ReaderScanner for a single reader model, creating it on start and dropping it on stop.
 * All work runs on the events loop, which is why scanner needs no lock. Scanning results are
 * forwarded as this picker's Scanning state together with the scanner that produced them. Any
 * other scanner state is not forwarded.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * Scans for readers of one model while started, and reports what the scan sees as [State.Scanning]
 * with the scanner that sees it.
 */
internal class ReaderModelPickerScannerImpl(
    override val readerModel: ReaderModel,
    private val eventsLoop: EventsLoop,
    private val readerScannerFactory: (ReaderModel) -> ReaderScanner,
) : ReaderModelPickerScanner {

    override val state = MutableState.create<ReaderModelPickerScanner.State>(ReaderModelPickerScanner.State.Initial)

    private var scanner: ReaderScanner? = null

    /**
     * Checks that a scanner is still set, so an update that arrives after stop has cleared it
     * cannot overwrite Initial.
     */
    private val scannerObserver = StateObserver<ReaderScanner.State> { scannerState ->
        val current = scanner
        if (current != null && scannerState is ReaderScanner.State.Scanning) {
            state.update { ReaderModelPickerScanner.State.Scanning(readerModel, scannerState.devices, current) }
        }
    }

    override fun start() {
        eventsLoop.post {
            // A second start while a scanner exists does nothing.
            if (scanner == null) {
                scanner = readerScannerFactory(readerModel).also {
                    it.state.addObserver(scannerObserver, eventsLoop)
                    it.action(ReaderScanner.Action.Start)
                }
            }
        }
    }

    /**
     * The observer is detached before Stop, so the scanner's stopping states never reach this
     * picker. Calling stop without a prior start still resets the state to Initial.
     */
    override fun stop() {
        eventsLoop.post {
            scanner?.let {
                it.state.removeObserver(scannerObserver)
                it.action(ReaderScanner.Action.Stop)
            }
            scanner = null
            state.update { ReaderModelPickerScanner.State.Initial }
        }
    }
}
