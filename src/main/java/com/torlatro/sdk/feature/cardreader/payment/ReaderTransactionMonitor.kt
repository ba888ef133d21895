/*
 * Logs every transaction state that a registered reader passes through, using a logger keyed by
 * the device address. register and forget are the only entry points, and a reader must be
 * forgotten before its address can be registered again.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager

private val Log.Companion.readerTransactionMonitor by lazy { Log.transaction["ReaderTransactionMonitor"] }

/**
 * Logs each step a transaction takes on a reader, so the log shows how a payment went.
 */
internal class ReaderTransactionMonitor(private val eventsLoop: EventsLoop) : ReaderStateManager {

    /**
     * Keeps each reader with its observer so that forget detaches exactly the observer that
     * register attached; access is guarded by this.
     */
    private val observers = mutableMapOf<String, Pair<Reader, StateObserver<ReaderState>>>()

    override fun register(deviceAddress: String, model: ReaderModel, reader: Reader) {
        val logger = Log.readerTransactionMonitor.get(deviceAddress)
        val observer = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                if (state is TransactionReaderStates) {
                    logger.d("Transaction ${state.transaction.id}: $state")
                }
            }
        }
        synchronized(this) {
            // Registering the same address twice throws and leaves the first registration in
            // place.
            if (observers.containsKey(deviceAddress)) {
                throw AssertionError("Reader with tag '$deviceAddress' already registered")
            }
            observers[deviceAddress] = reader to observer
        }
        reader.state.addObserver(observer, eventsLoop)
    }

    override fun forget(deviceAddress: String) {
        // An address that was never registered, or was already forgotten, is ignored.
        val (reader, observer) = synchronized(this) { observers.remove(deviceAddress) } ?: return
        reader.state.removeObserver(observer)
    }
}
