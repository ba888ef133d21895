/*
 * Keeps the card reader's transactions as a small state machine driven by actions. action() runs
 * reduce on the current state inside _state.update, and the lambda given to MutableState.create
 * passes old and new states to mutate. mutate attaches or detaches the state observer by comparing
 * ids, then publishes the active list to activeTransactions. Scheduling builds a Transaction
 * through the factory, starts it and adds it to active. When a transaction's state becomes
 * Completed or Failed, the observer sends TransactionFinished, which moves it from active into a
 * capped finished list.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager.State
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager

import java.util.UUID

import kotlin.math.max

import kotlinx.coroutines.flow.MutableStateFlow

internal class TransactionsManagerImpl(
    override val stateManagers: List<ReaderStateManager>,
    override val paymentSettings: PaymentConfigurationManager,
    private val eventsLoop: EventsLoop,
    private val transactionFactory: (id: UUID, reference: TransactionReference) -> Transaction,
    private val transactionAccessibilityFactory: TransactionAccessibilityFactory,
    private val magnesClientId: () -> String,
    private val maxFinishedTransactions: Int = MAX_FINISHED_TRANSACTIONS
) : TransactionsManager {

    /**
     * Starts at Empty; each change is handed to mutate with the previous and resulting states,
     * which keeps observer subscriptions and activeTransactions in step with the state.
     */
    private val _state = MutableState.create<State>(State.Empty) { old, current ->
        mutate(old, current)
    }

    override val state: com.torlatro.sdk.commons.state.State<TransactionsManager.State> = _state

    override val activeTransactions = MutableStateFlow(emptyList<Transaction>())

    /**
     * Runs on eventsLoop, since mutate registers it with that loop. It reacts only to terminal
     * states and feeds them back through action(), so finishing goes through the same reducer as
     * scheduling.
     */
    private val transactionStateObserver = object : StateObserver<Transaction.State> {
        override fun onNext(state: Transaction.State) {
            when (state) {
                is Transaction.State.Completed -> action(TransactionsManager.Action.TransactionFinished(state.info.id))
                is Transaction.State.Failed -> action(TransactionsManager.Action.TransactionFinished(state.info.id))
                else -> Unit
            }
        }
    }

    /**
     * Thrown by the Empty reducer for any action other than ScheduleTransaction, for example a
     * TransactionFinished that arrives when no transaction exists.
     */
    internal class IllegalTransitionException(
        state: State, action: TransactionsManager.Action
    ) : AssertionError("Invalid action $action in state ${state::class.java.simpleName}")

    /**
     * The client id lambda is called again on every use, so each new transaction gets the value
     * current at scheduling time.
     */
    internal fun getReferenceWithMagnesClientId(reference: TransactionReference): TransactionReference =
        reference.prepareMagnesClientId(magnesClientId.invoke())

    /**
     * Keeps the newest take minus one entries and then appends transaction. With size 3 and take
     * 1, drop(max(0, 3)) removes all three, giving [transaction]; with take 2, it drops 2 and
     * keeps [last, transaction].
     */
    private fun List<Transaction>.addAndTakeLast(transaction: Transaction, take: Int) =
        asSequence().drop(max(0, size - take + 1)).plus(transaction).toList()

    private fun createAndStartTransaction(amount: Long, transactionReference: TransactionReference, tippingConfiguration: InternalTippingConfiguration?, features: Long): Transaction {
        val reference = getReferenceWithMagnesClientId(transactionReference)
        /**
         * Bit 0 of features forces a tip request even when the configuration is null or has
         * tipping off; for example, features = 1 with a null configuration gives Requested.
         */
        val tippingRequested = when {
            (features and 1L) == 1L -> GratuityInfo.Requested
            tippingConfiguration?.isTippingEnabled() == true -> GratuityInfo.Requested
            else -> GratuityInfo.NotRequested
        }
        val initialTransactionAccessibilityConfig = transactionAccessibilityFactory.initialAccessibilityConfig()
        // Single feature flags are read from the bits of features
        val purchaseInfo = PurchaseInfo.create(
            UUID.randomUUID(),
            amount,
            reference,
            tippingRequested,
            (features and 0x100000000L) == 0x100000000L,
            (features and 4L) == 4L,
            (features and 8L) == 8L,
            initialTransactionAccessibilityConfig
        )
        /**
         * Start is sent here, while reduce is still running, so it happens before the returned
         * state reaches mutate and before the observer is attached.
         */
        return transactionFactory(purchaseInfo.id, reference).also {
            it.action(Transaction.Action.Start(purchaseInfo))
        }
    }

    /**
     * Transactions are matched by id, not by reference, so a transaction present in both states is
     * neither detached nor attached again.
     */
    internal fun mutate(old: State, new: State) {
        val oldTransactions = (old as? State.HasTransaction)?.active.orEmpty()
        val newTransactions = (new as? State.HasTransaction)?.active.orEmpty()

        oldTransactions.asSequence().filterNot { old -> newTransactions.any { it.id == old.id } }.forEach {
            // Unsubscribing from old transactions
            it.state.removeObserver(transactionStateObserver)
        }

        newTransactions.asSequence().filterNot { new -> oldTransactions.any { it.id == new.id } }.forEach {
            // Subscribing to new transactions
            it.state.addObserver(transactionStateObserver, eventsLoop)
        }

        // A state without transactions publishes an empty list.
        activeTransactions.value = (new as? State.HasTransaction)?.active.orEmpty()
    }

    internal fun reduce(current: State, action: TransactionsManager.Action): State {
        return when (current) {
            is State.Empty -> reduce(current, action)
            is State.HasTransaction -> reduce(current, action)
        }
    }

    private fun reduce(current: State.Empty, action: TransactionsManager.Action): State {
        return when (action) {
            is TransactionsManager.Action.ScheduleTransaction -> {
                val transaction = createAndStartTransaction(
                    action.amount,
                    action.reference,
                    action.tippingConfiguration,
                    action.features
                )
                State.HasTransaction(
                    active = listOf(transaction),
                    finished = emptyList()
                )
            }
            else -> throw IllegalTransitionException(current, action)
        }
    }

    private fun reduce(current: State.HasTransaction, action: TransactionsManager.Action): State {
        return when (action) {
            is TransactionsManager.Action.TransactionFinished -> {
                // An id that is not active leaves the state unchanged, so a second
                // TransactionFinished for the same transaction does nothing.
                val transaction = current.active.find { it.id == action.id } ?: return current
                transaction.state.removeObserver(transactionStateObserver)
                // With the default cap of 1, finished holds only the most recently finished
                // transaction.
                State.HasTransaction(
                    active = current.active - transaction,
                    finished = current.finished.addAndTakeLast(
                        transaction = transaction, take = maxFinishedTransactions
                    )
                )
            }
            is TransactionsManager.Action.ScheduleTransaction -> {
                val transaction = createAndStartTransaction(
                    action.amount,
                    action.reference,
                    action.tippingConfiguration,
                    action.features
                )
                // Several transactions can be active at once; scheduling leaves finished
                // untouched.
                State.HasTransaction(
                    active = current.active + transaction,
                    finished = current.finished
                )
            }
        }
    }

    /**
     * Single entry point for state changes: the reducer result replaces the state, and every
     * transition is logged with the action.
     */
    override fun action(action: TransactionsManager.Action) {
        _state.update { current ->
            val result = reduce(current, action)
            Log.TransactionsManager.d("State $current -> $result. Action: $action")
            result
        }
    }
}
