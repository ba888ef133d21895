/*
 * Turns the state stream of each registered reader into a start event and a completion event for
 * one transaction step, which a subclass chooses. Each reader gets its own observer that holds two
 * ids: the transaction now in the step and the last transaction whose start was sent. register and
 * forget manage these observers per device address, in the same way as the other reader state
 * managers.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import org.json.JSONObject
import java.util.UUID

/**
 * Reports one analytics event when a transaction on a reader enters a step ([isInStep]) and one
 * when it leaves it again. Each step is reported once per transaction.
 */
internal abstract class ReaderTransactionStepAnalyticsReporter(
    private val analytics: Analytics,
    private val eventsLoop: EventsLoop,
    private val startedAction: String,
    private val completedAction: String,
) : ReaderStateManager {

    private val observers = mutableMapOf<String, Pair<Reader, StateObserver<ReaderState>>>()

    abstract fun isInStep(state: TransactionReaderStates): Boolean

    override fun register(deviceAddress: String, model: ReaderModel, reader: Reader) {
        val observer = object : StateObserver<ReaderState> {
            // Id of the transaction now inside the step; null while no step is open.
            private var inStep: UUID? = null
            // Id of the last transaction whose start was sent. It is never cleared, so re-entering
            // the step with that transaction sends nothing.
            private var reported: UUID? = null

            override fun onNext(state: ReaderState) {
                val transactionState = state as? TransactionReaderStates
                val current = inStep
                // Trace for transaction A: a PinEntrance opens the step and sends the start; a
                // second PinEntrance does nothing; Authorizing closes the step and sends the
                // completion; a later PinEntrance for A is skipped because reported is still A.
                when {
                    transactionState != null && isInStep(transactionState) -> {
                        if (current == null && reported != transactionState.transaction.id) {
                            inStep = transactionState.transaction.id
                            reported = transactionState.transaction.id
                            dispatch(startedAction, transactionState.transaction)
                        }
                    }
                    current != null -> {
                        inStep = null
                        // Leaving the step for a state that is not a transaction state clears the
                        // open step without sending a completion. The completion carries the
                        // transaction of the state being entered.
                        if (transactionState != null) dispatch(completedAction, transactionState.transaction)
                    }
                }
            }
        }
        synchronized(this) {
            if (observers.containsKey(deviceAddress)) {
                throw AssertionError("Reader with tag '$deviceAddress' already registered")
            }
            observers[deviceAddress] = reader to observer
        }
        reader.state.addObserver(observer, eventsLoop)
    }

    override fun forget(deviceAddress: String) {
        val (reader, observer) = synchronized(this) { observers.remove(deviceAddress) } ?: return
        reader.state.removeObserver(observer)
    }

    private fun dispatch(action: String, transaction: TransactionInfo) {
        // Every event shares the Payments, Card and Reader labels; only the action and the
        // transaction's id and amount vary.
        analytics.dispatch(
            Gdp.Event(
                domain = "Payments",
                subdomain = "Card",
                page = "Reader",
                action = action,
                eventVariables = JSONObject().apply {
                    put("paymentSessionId", transaction.id)
                    put("amount", transaction.amount)
                }
            )
        )
    }
}

/**
 * PIN entered on the reader.
 */
internal class ReaderTransactionPinEntranceAnalyticsReporter(analytics: Analytics, eventsLoop: EventsLoop) :
    ReaderTransactionStepAnalyticsReporter(analytics, eventsLoop, "StartedPinEntry", "CompletedPinEntry") {
    override fun isInStep(state: TransactionReaderStates) = state is TransactionReaderStates.PinEntrance
}

/**
 * PIN asked for by the backend (the "op" context of the authorization).
 */
internal class ReaderTransactionOnlinePinEntranceAnalyticsReporter(analytics: Analytics, eventsLoop: EventsLoop) :
    ReaderTransactionStepAnalyticsReporter(analytics, eventsLoop, "StartedOnlinePinEntry", "CompletedOnlinePinEntry") {
    /**
     * Only Authorizing states in the "op" context count; an Authorizing state in any other context
     * closes an open step.
     */
    override fun isInStep(state: TransactionReaderStates) =
        state is TransactionReaderStates.Authorizing && state.transactionConfig.context == "op"
}

/**
 * Strong customer authentication: the card asks to be inserted after a contactless tap.
 */
internal class ReaderTransactionSCAAnalyticsReporter(analytics: Analytics, eventsLoop: EventsLoop) :
    ReaderTransactionStepAnalyticsReporter(analytics, eventsLoop, "StartedScaChallenge", "CompletedScaChallenge") {
    /**
     * Checks the card entry status of any transaction state, so the step stays open through every
     * state that keeps ScaChallenge.
     */
    override fun isInStep(state: TransactionReaderStates) = state.transaction.cardEntryStatus == CardEntryStatus.ScaChallenge
}
