/*
 * Records how long a reader spends in each state of a transaction and logs a timing table when the
 * transaction completes. The manager keeps per-tag observers in a lock-guarded map and unregisters
 * them on forget. Each ReaderStateObserver adds one TraceRecord per change of state class, then
 * prints and clears its records on Completed.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.SystemClock

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager

class ReaderTransactionTracesManager(
    private val eventsLoop: EventsLoop
) : ReaderStateManager {
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // The entry is removed under the lock and unregistered outside it; an unknown tag is
        // ignored.
        val observer: ReaderStateObserver? = synchronized(this) { observers.remove(tag) }
        observer?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Tracing is disabled, so readers are not observed
    }

    class ReaderStateObserver(private val reader: Reader) {
        /**
         * Ordered records of the current transaction, cleared after each report.
         */
        private val traces = mutableListOf<TraceRecord>()
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(value: ReaderState) = trace(value)
        }

        data class TraceRecord(val title: String, val time: Long)

        /**
         * Logs a box with the title row, then one row per record: state name padded to 34
         * characters, uptime to 13 and stage duration right-aligned to 12. For example, records at
         * 1000 and 1250 ms show durations 0 and 250. Longer values are not truncated. A null list
         * prints nothing.
         */
        private fun printReport(name: String, traces: List<TraceRecord>?) {
            if (traces == null) return

            Log.transactionTrace.i("+-------------------------------------------------------------------+")
            Log.transactionTrace.i("| ${name.padEnd(65, ' ')} |")
            Log.transactionTrace.i("+------------------------------------+---------------+--------------+")

            var prevTime = 0L

            traces.forEach {
                // prevTime of 0 marks the first row, which gets duration 0.
                val stageDuration = if (prevTime == 0L) 0L else it.time - prevTime
                prevTime = it.time
                Log.transactionTrace.i(
                    "| ${it.title.padEnd(34, ' ')} | ${
                        it.time.toString().padEnd(13, ' ')
                    } | ${stageDuration.toString().padStart(12, ' ')} |"
                )
            }
            Log.transactionTrace.i("+------------------------------------+---------------+--------------+")
        }

        private fun trace(state: ReaderState) {
            // States are keyed by runtime class name, so states of one class that carry different
            // data count as a single stage.
            val stateName = state::class.java.simpleName
            // Consecutive repeats of a state are dropped, so each stage is timed from its first
            // arrival.
            if (traces.isNotEmpty() && traces.last().title == stateName) return

            // uptimeMillis is monotonic, so durations are not affected by changes to the wall
            // clock.
            traces += TraceRecord(stateName, SystemClock.uptimeMillis())

            if (state !is TransactionReaderStates.Completed) {
                return
            }

            // Completed closes the transaction: its info name heads the table, and the list is
            // reset for the next transaction.
            printReport(state.info.name, traces)
            traces.clear()
        }

        /**
         * Unlike the signature observer, this one receives the events loop when it subscribes.
         */
        fun register(eventsLoop: EventsLoop) = reader.state.addObserver(readerStateObserver, eventsLoop)

        fun unregister() = reader.state.removeObserver(readerStateObserver)
    }
}
