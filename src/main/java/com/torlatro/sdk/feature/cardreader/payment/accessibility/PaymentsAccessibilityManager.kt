/*
 * Models the accessibility manager as a state machine. inject hands it the TransactionsManager,
 * and Actions report either the active and finished transaction lists or one transaction's new
 * state. State covers Initial, before any transactions are known, and then Initializing,
 * NotActive, Silence and Speaking, each of which keeps a transaction list. Silence and Speaking
 * also hold the mode and config in use, and Speaking holds the id and text of the message being
 * said.
 */
package com.torlatro.sdk.feature.cardreader.payment.accessibility

import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType

/**
 * Follows the running transactions and, while one asks for an accessibility mode (speech or high
 * contrast), switches the mode on through the [delegate] and announces each payment step.
 */
interface PaymentsAccessibilityManager {
    val delegate: PaymentsAccessibilityDelegate

    fun inject(transactions: TransactionsManager)

    /**
     * The payment steps that have something to announce.
     */
    enum class Step {
        // Every step is a key of SPEECH_MODE_MESSAGES. HIGHCONTRAST_MODE_MESSAGES has only some of
        // them, so in that mode the other steps have no message.
        WaitingForCard, SelectPercentageTipping, ApprovedWithTip, Approved, Authorizing, CardRead,
        Canceled, Declined, SelectApp, TryAnotherCard, PresentChip, ConfirmOnDevice, RemoveCard,
        SignatureChip, SignatureNoChip, LastPinAttempt, WrongPin
    }

    sealed class State {
        object Initial : State()
        class Initializing(val transactions: List<Transaction>) : State()
        class NotActive(val transactions: List<Transaction>) : State()
        class Silence(
            val transactions: List<Transaction>,
            val mode: AccessibilityModeType,
            val config: AccessibilityModeConfig
        ) : State()

        class Speaking(
            val transactions: List<Transaction>,
            val mode: AccessibilityModeType,
            val config: AccessibilityModeConfig,
            val messageId: Long,
            val message: CharSequence
        ) : State()

        /**
         * Only the class name is printed, so logging a state shows none of its transactions or
         * message.
         */
        override fun toString(): String = javaClass.simpleName
    }

    sealed class Action {
        class TransactionsChanged(val active: List<Transaction>, val finished: List<Transaction>) : Action()
        class TransactionChanged(val state: Transaction.State) : Action()

        override fun toString(): String = javaClass.simpleName
    }
}
