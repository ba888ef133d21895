/*
 * Reports how long each card payment took and how it ended. Each registered reader gets a
 * ReaderStateObserver that watches reader state on the events loop. Authorizing records a start
 * time and entry mode per transaction id. Approved or Declined removes that record and dispatches
 * a Herd payment event with start, end and success or failure reason. A transaction that never
 * reaches Authorizing produces no event.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Herd
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.PlatformClock

class ReaderTransactionHerdAnalyticsReporter(
    private val analytics: Analytics,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    /**
     * Observers are keyed by reader tag and read or changed only under synchronized(this).
     */
    private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()

    override fun forget(tag: String) {
        // The entry is removed under the lock and unregistered outside it. An unknown tag does
        // nothing.
        val stateObserver = synchronized(this) {
            observers.remove(tag)
        }
        stateObserver?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val stateObserver = synchronized(this) {
            // A tag can only be registered again after forget has removed it, otherwise this
            // throws.
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            // The observer is stored while the lock is held. Attaching it to the events loop
            // happens after the lock is released.
            ReaderStateObserver(reader, analytics, Platform.clock).also { observers[tag] = it }
        }
        stateObserver.register(eventsLoop)
    }

    class ReaderStateObserver(
        private val reader: Reader,
        private val analytics: Analytics,
        private val clock: PlatformClock
    ) {

        /**
         * Pending transactions are keyed by transaction id string and filled in by state callbacks
         * on the events loop. This map takes no lock.
         */
        private val herd: MutableMap<String, HerdHolder> = mutableMapOf()
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                when (state) {
                    is TransactionReaderStates.Authorizing -> onAuthorizing(state)
                    is TransactionReaderStates.Approved -> onApproved(state)
                    is TransactionReaderStates.Declined -> onDeclined(state)

                    else -> Unit
                }
            }
        }

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }

        private fun onAuthorizing(readerState: TransactionReaderStates.Authorizing) {
            val transactionId = readerState.transaction.id.toString()
            // A repeated Authorizing for the same transaction keeps the first start time, so the
            // duration runs from the first authorization.
            if (!herd.containsKey(transactionId)) {
                herd[transactionId] = HerdHolder(
                    start = clock.currentWallTime,
                    entryMode = readerState.transactionConfig.method.toEntryDescription()
                )
            }
        }

        private fun onDeclined(readerState: TransactionReaderStates.Declined) {
            // A Declined state with no recorded start dispatches nothing, because the removal
            // returns null.
            herd.remove(readerState.transaction.id.toString())?.let { holder ->
                val reason = buildString {
                    append(readerState.reason.toReasonDescription())

                    // When a backend error carries detail, it is appended after a space to the
                    // reason description.
                    if (readerState.reason is TransactionFailureReason.BackendError) {
                        (readerState.reason as TransactionFailureReason.BackendError).error?.let { error ->
                            append(" $error")
                        }
                    }
                }

                analytics.dispatch(Herd.Event(type = Herd.Type.Payment(holder.entryMode), start = holder.start, end = clock.currentWallTime, result = Herd.Result.Failure(reason)))
            }
        }

        private fun onApproved(readerState: TransactionReaderStates.Approved) {
            herd.remove(readerState.transaction.id.toString())?.let { holder ->
                analytics.dispatch(Herd.Event(type = Herd.Type.Payment(holder.entryMode), start = holder.start, end = clock.currentWallTime, result = Herd.Result.Success))
            }
        }

        /**
         * Maps each of the three payment methods to the entry mode label used in the event.
         */
        private fun PaymentMethod.toEntryDescription(): String = when (this) {
            PaymentMethod.Chip -> ENTRY_MODE_EMV
            PaymentMethod.Swipe -> ENTRY_MODE_MAGSTRIPE
            PaymentMethod.Contactless -> ENTRY_MODE_CONTACTLESS
        }

        /**
         * start is wall-clock time from the PlatformClock, and the end time is read from the same
         * clock when the event is dispatched.
         */
        class HerdHolder(
            val start: Long,
            val entryMode: String
        )
    }
}
