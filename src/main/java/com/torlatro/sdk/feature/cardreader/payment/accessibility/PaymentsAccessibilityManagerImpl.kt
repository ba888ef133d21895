/*
 * Turns payment transaction progress into accessibility output by choosing an accessibility mode
 * and spoken SSML text. inject attaches an observer to the transactions manager, and every list
 * change or per-transaction state change becomes an Action that is reduced into one of five
 * manager states through state.update. mutate receives the old and new state. It attaches or
 * detaches per-transaction observers to match the new list, and it calls the delegate to switch
 * the accessibility mode or to speak a message. The message for a transaction state comes from
 * toStep, then from the message table for the active mode, and for some steps it includes the
 * spoken amount.
 */
package com.torlatro.sdk.feature.cardreader.payment.accessibility

import android.content.Context
import android.icu.text.PluralRules
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.R
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.tipping.ui.utils.CurrencyUtils.CURRENCY_FORMS
import java.util.Locale
import kotlin.math.pow

/**
 * Holds one reduced state for all watched transactions. Observers run on eventsLoop, so reductions
 * and side effects happen on the threads that loop uses.
 */
internal class PaymentsAccessibilityManagerImpl(
    private val context: Context,
    override val delegate: PaymentsAccessibilityDelegate,
    private val eventsLoop: EventsLoop
) : PaymentsAccessibilityManager {
    /**
     * Starts in Initial. mutate is passed in so that each update gets the old and new state for
     * its side effects.
     */
    private val state = MutableState.create<PaymentsAccessibilityManager.State>(
        PaymentsAccessibilityManager.State.Initial, ::mutate
    )

    /**
     * Must be called before anything happens. Until then no observer is attached, action is never
     * reached and the state stays Initial.
     */
    override fun inject(transactions: TransactionsManager) {
        transactions.state.addObserver(transactionsObserver, eventsLoop)
    }

    /**
     * Every observer event goes through here. The matching reduce overload computes the next state
     * inside state.update, and the transition is logged before it is returned.
     */
    private fun action(action: PaymentsAccessibilityManager.Action) {
        state.update {
            val new = reduce(it, action)
            Log["PaymentsAccessibilityManager"].d("State: $it -> $new: Action: $action")
            new
        }
    }

    // Splits the amounts into major and minor currency units and renders them as SSML cardinals
    private fun formatAmountText(info: TransactionInfo): CharSequence? {
        // Minor units per major unit. For a currency with two fraction digits, base is 100, so an
        // amount of 1250 splits into main 12 and secondary 50.
        val base = 10.0.pow(info.currency.defaultFractionDigits.toDouble()).toInt()
        var mainAmount = info.amount / base
        var secondaryAmount = info.amount % base
        val main = StringBuilder()
        val secondary = StringBuilder()
        val rules = PluralRules.forLocale(Locale.getDefault())

        // Each currency maps to a pair of plural-keyed template tables, one for major units and
        // one for minor units. If the currency has no entry, the whole amount text is dropped.
        val (mainTemplate, secondaryTemplate) = CURRENCY_FORMS[info.currency]
            ?: return null

        if (mainAmount > 0) {
            // PluralRules.select gives the plural keyword of the number in the default locale. If
            // the table lacks that keyword, the method returns null and the caller speaks no
            // amount.
            val mainRes = mainTemplate[rules.select(mainAmount.toDouble())] ?: return null
            main.append(
                context.getString(
                    mainRes,
                    "<say-as interpret-as=\"cardinal\">${delegate.formatNumber(mainAmount)}</say-as>"
                )
            )
        }

        if (secondaryAmount > 0) {
            val secondaryRes = secondaryTemplate[rules.select(secondaryAmount.toDouble())] ?: return null
            // The minor-unit phrase of the total is appended to main, so main holds the complete
            // total. The secondary builder is reused later for the pre-tip amount.
            main.append(" ")
            main.append(
                context.getString(
                    secondaryRes,
                    "<say-as interpret-as=\"cardinal\">$secondaryAmount</say-as>"
                )
            )
        }

        val withTip = info.gratuity

        // The three-part tip wording is used only when the gratuity is a Value with a positive
        // amount. A zero tip, or any other gratuity type, falls through to the total-only wording.
        if (withTip is GratuityInfo.Value && withTip.amount > 0) {
            // The pre-tip amount is the total minus the tip, split into unit parts, and any part
            // that is not positive is left out. With amount 1250, tip 200 and base 100, main is
            // 10 and secondary is 50.
            mainAmount = ((info.amount - withTip.amount) / base)
            secondaryAmount = ((info.amount - withTip.amount) % base)

            if (mainAmount > 0) {
                val mainRes = mainTemplate[rules.select(mainAmount.toDouble())] ?: return null
                secondary.append(
                    context.getString(
                        mainRes,
                        "<say-as interpret-as=\"cardinal\">${delegate.formatNumber(mainAmount)}</say-as>"
                    )
                )
            }

            if (secondaryAmount > 0) {
                val secondaryRes = secondaryTemplate[rules.select(secondaryAmount.toDouble())] ?: return null
                secondary.append(" ")
                secondary.append(
                    context.getString(
                        secondaryRes,
                        "<say-as interpret-as=\"cardinal\">$secondaryAmount</say-as>"
                    )
                )
            }

            val tip = StringBuilder()

            // The tip is split the same way. With tip 200 and base 100, main is 2 and secondary is
            // 0, so only the major-unit phrase is produced.
            mainAmount = (withTip.amount / base)
            secondaryAmount = (withTip.amount % base)

            if (mainAmount > 0) {
                val mainRes = mainTemplate[rules.select(mainAmount.toDouble())] ?: return null
                tip.append(
                    context.getString(
                        mainRes,
                        "<say-as interpret-as=\"cardinal\">${delegate.formatNumber(mainAmount)}</say-as>"
                    )
                )
            }

            if (secondaryAmount > 0) {
                val secondaryRes = secondaryTemplate[rules.select(secondaryAmount.toDouble())] ?: return null
                tip.append(" ")
                tip.append(
                    context.getString(
                        secondaryRes,
                        "<say-as interpret-as=\"cardinal\">$secondaryAmount</say-as>"
                    )
                )
            }

            // Arguments in order are the total, the amount before the tip and the tip. Any of them
            // can be an empty string when both its parts are zero.
            return context.getString(
                R.string.speech_payment_total_amount_with_tip,
                main.toString(),
                secondary.toString(),
                tip.toString()
            )
        } else {
            // Without a positive tip, only the total is spoken.
            return context.getString(
                R.string.speech_payment_total_amount,
                main.toString()
            )
        }
    }

    /**
     * Returns the message resource id as a Long together with SSML text wrapped in speak tags. It
     * returns null when there is no step or when the mode's table has no entry for the step. A
     * null result makes toState choose Silence.
     */
    private fun getMessage(
        state: Transaction.State,
        step: PaymentsAccessibilityManager.Step?,
        messages: Map<PaymentsAccessibilityManager.Step, Int>
    ): Pair<Long, CharSequence>? {
        step ?: return null
        val messageId = messages[step] ?: return null
        var message = context.getString(messageId)
        val text = StringBuilder()

        text.append("<speak>")

        // While waiting for a card, the payment amount is spoken before the instruction. If the
        // amount cannot be rendered, only the instruction is spoken.
        if (step == PaymentsAccessibilityManager.Step.WaitingForCard &&
            state is Transaction.State.PresentCard
        ) {
            val amountText = formatAmountText(state.info)

            if (amountText != null) {
                text.append(amountText).append(" ")
            }
        }

        // For percentage tipping, the message resource takes the amount as a format argument. If
        // the amount cannot be rendered, the message fetched without arguments is kept.
        if (step == PaymentsAccessibilityManager.Step.SelectPercentageTipping &&
            state is Transaction.State.WaitingForGratuity
        ) {
            val amountText = formatAmountText(state.info)

            if (amountText != null) {
                message = context.getString(messageId, amountText)
            }
        }

        text.append(message).append("</speak>")
        Log["PaymentsAccessibilityManager"].d("Playing: $text")
        // The resource id doubles as the message id that is handed to delegate.say.
        return messageId.toLong() to text
    }

    /**
     * Reads the accessibility mode from the changed transaction state. No mode, NotRequested or
     * Requested leads to NotActive with the same transaction list. HighContrast or SpeechMode
     * leads to toState with the mode's type and configuration.
     */
    private fun processTransactionChange(
        transactions: List<Transaction>,
        changed: PaymentsAccessibilityManager.Action.TransactionChanged
    ): PaymentsAccessibilityManager.State {
        return when (val mode = changed.state.toAccessibilityMode()) {
            is AccessibilityMode.NotRequested,
            is AccessibilityMode.Requested,
            null -> PaymentsAccessibilityManager.State.NotActive(transactions)

            is AccessibilityMode.HighContrast -> {
                toState(
                    changed.state.toStep(),
                    transactions,
                    AccessibilityModeType.HighContrast,
                    mode.type,
                    changed.state
                )
            }

            is AccessibilityMode.SpeechMode -> {
                toState(
                    changed.state.toStep(),
                    transactions,
                    AccessibilityModeType.Speech,
                    mode.type,
                    changed.state
                )
            }
        }
    }

    /**
     * Before any transactions are known, a single transaction change is ignored. Only a list
     * change can leave Initial.
     */
    private fun reduce(
        current: PaymentsAccessibilityManager.State.Initial,
        action: PaymentsAccessibilityManager.Action
    ): PaymentsAccessibilityManager.State {
        return when (action) {
            is PaymentsAccessibilityManager.Action.TransactionsChanged -> {
                if (action.active.isNotEmpty()) {
                    PaymentsAccessibilityManager.State.Initializing(action.active)
                } else {
                    PaymentsAccessibilityManager.State.NotActive(action.active)
                }
            }

            is PaymentsAccessibilityManager.Action.TransactionChanged -> current
        }
    }

    /**
     * Computes the side effects of one transition from the old and new state. Each state variant
     * carries its own transaction list, and Initial counts as an empty list.
     */
    internal fun mutate(old: PaymentsAccessibilityManager.State, state: PaymentsAccessibilityManager.State) {
        val wasInitial = old is PaymentsAccessibilityManager.State.Initial

        val oldTransactions = when (old) {
            is PaymentsAccessibilityManager.State.Initial -> emptyList()
            is PaymentsAccessibilityManager.State.Initializing -> old.transactions
            is PaymentsAccessibilityManager.State.NotActive -> old.transactions
            is PaymentsAccessibilityManager.State.Silence -> old.transactions
            is PaymentsAccessibilityManager.State.Speaking -> old.transactions
        }

        val newTransactions = when (state) {
            is PaymentsAccessibilityManager.State.Initial -> emptyList()
            is PaymentsAccessibilityManager.State.Initializing -> state.transactions
            is PaymentsAccessibilityManager.State.NotActive -> state.transactions
            is PaymentsAccessibilityManager.State.Silence -> state.transactions
            is PaymentsAccessibilityManager.State.Speaking -> state.transactions
        }

        // Transactions that dropped out of the list stop reporting. Membership uses equals, so a
        // transaction that stays in the list keeps its one observer.
        oldTransactions.filterNot { it in newTransactions }.forEach {
            it.state.removeObserver(transactionObserver)
        }

        // Only newly listed transactions get an observer, which keeps any transaction from being
        // observed twice.
        newTransactions.filterNot { it in oldTransactions }.forEach {
            it.state.addObserver(transactionObserver, eventsLoop)
        }

        when (state) {
            is PaymentsAccessibilityManager.State.Initial,
            is PaymentsAccessibilityManager.State.Initializing -> Unit
            is PaymentsAccessibilityManager.State.NotActive -> {
                // The mode is cleared only when leaving Initializing, Silence or Speaking.
                // Repeated NotActive states, and the first step out of Initial, make no call.
                if (old !is PaymentsAccessibilityManager.State.NotActive && !wasInitial) {
                    delegate.setAccessibilityMode(null, null)
                }
            }

            is PaymentsAccessibilityManager.State.Silence -> {
                // The mode is enabled only when coming from NotActive or Initializing. Coming from
                // Silence or Speaking leaves the delegate as it was.
                when (old) {
                    is PaymentsAccessibilityManager.State.NotActive,
                    is PaymentsAccessibilityManager.State.Initializing -> {
                        delegate.setAccessibilityMode(state.mode, state.config)
                    }

                    else -> Unit
                }
            }

            is PaymentsAccessibilityManager.State.Speaking -> {
                val speaking = old is PaymentsAccessibilityManager.State.Speaking

                // Coming from Silence or Speaking skips enabling the mode, because one of those
                // states already set it.
                if (!speaking && (old !is PaymentsAccessibilityManager.State.Silence)) {
                    delegate.setAccessibilityMode(state.mode, state.config)
                }

                // Text is compared through toString because getMessage builds a StringBuilder, and
                // StringBuilder equals compares identity. Without toString, every update would
                // repeat the same speech.
                if (old !is PaymentsAccessibilityManager.State.Speaking ||
                    old.message.toString() != state.message.toString()
                ) {
                    delegate.say(state.messageId, state.message)
                }
            }
        }
    }

    /**
     * Each branch smart-casts current, so the call resolves to the private overload for that
     * subtype and never back to this method.
     */
    internal fun reduce(
        current: PaymentsAccessibilityManager.State,
        action: PaymentsAccessibilityManager.Action
    ): PaymentsAccessibilityManager.State {
        return when (current) {
            is PaymentsAccessibilityManager.State.Initial -> reduce(current, action)
            is PaymentsAccessibilityManager.State.Initializing -> reduce(current, action)
            is PaymentsAccessibilityManager.State.NotActive -> reduce(current, action)
            is PaymentsAccessibilityManager.State.Silence -> reduce(current, action)
            is PaymentsAccessibilityManager.State.Speaking -> reduce(current, action)
        }
    }

    /**
     * Only Initial lacks a mode. Every other transaction state reads the mode from its info.
     */
    internal fun Transaction.State.toAccessibilityMode(): AccessibilityMode? =
        when (this) {
            Transaction.State.Initial -> null
            is Transaction.State.BluetoothDisabled -> info.accessibilityMode
            is Transaction.State.LoadingPaymentInfo -> info.accessibilityMode
            is Transaction.State.LoadingReaders -> info.accessibilityMode
            is Transaction.State.AccessibilityConfiguration -> info.accessibilityMode
            is Transaction.State.Approved -> info.accessibilityMode
            is Transaction.State.Authorizing -> info.accessibilityMode
            is Transaction.State.Canceling -> info.accessibilityMode
            is Transaction.State.CancelingAccessibilityMode -> info.accessibilityMode
            is Transaction.State.CardPresented -> info.accessibilityMode
            is Transaction.State.Completed -> info.accessibilityMode
            is Transaction.State.ConfiguringAccessibilityMode -> info.accessibilityMode
            is Transaction.State.Failed -> info.accessibilityMode
            is Transaction.State.Initializing -> info.accessibilityMode
            is Transaction.State.NoReaderAvailable -> info.accessibilityMode
            is Transaction.State.PaymentAppList -> info.accessibilityMode
            is Transaction.State.PinEntrance -> info.accessibilityMode
            is Transaction.State.Preparing -> info.accessibilityMode
            is Transaction.State.PreparingAccessibilityConfiguration -> info.accessibilityMode
            is Transaction.State.PresentCard -> info.accessibilityMode
            is Transaction.State.ReaderRebooting -> info.accessibilityMode
            is Transaction.State.ReaderUpdating -> info.accessibilityMode
            is Transaction.State.RemoveCard -> info.accessibilityMode
            is Transaction.State.RequireSignature -> info.accessibilityMode
            is Transaction.State.ReservingReader -> info.accessibilityMode
            is Transaction.State.SelectInstallment -> info.accessibilityMode
            is Transaction.State.SelectReader -> info.accessibilityMode
            is Transaction.State.SelectingGratuity -> info.accessibilityMode
            is Transaction.State.SelectingInstallment -> info.accessibilityMode
            is Transaction.State.SelectingPaymentApp -> info.accessibilityMode
            is Transaction.State.UpdateFailed -> info.accessibilityMode
            is Transaction.State.UploadingSignature -> info.accessibilityMode
            is Transaction.State.WaitingForGratuity -> info.accessibilityMode
            is Transaction.State.GratuityNotSupported -> info.accessibilityMode
            is Transaction.State.CancelingGratuity -> info.accessibilityMode
            is Transaction.State.WaitingReaderConnected -> info.accessibilityMode
            is Transaction.State.WaitingReaderTurnedOn -> info.accessibilityMode
            is Transaction.State.WakingUpReader -> info.accessibilityMode
            is Transaction.State.WrongGratuityValue -> info.accessibilityMode
            is Transaction.State.WrongPinEntered -> info.accessibilityMode
            is Transaction.State.CompletingFailedTransaction -> info.accessibilityMode
        }

    /**
     * Maps a transaction state to the step whose message should play. Null means the state
     * produces no message and leads to Silence.
     */
    internal fun Transaction.State.toStep(): PaymentsAccessibilityManager.Step? =
        when (this) {
            is Transaction.State.Initial -> null
            is Transaction.State.BluetoothDisabled -> null
            is Transaction.State.LoadingPaymentInfo -> null
            is Transaction.State.LoadingReaders -> null
            is Transaction.State.AccessibilityConfiguration -> null
            is Transaction.State.Approved -> if (cardEntryMode != CardEntryMode.Chip) {
                if ((info.gratuity as? GratuityInfo.Value)?.amount?.takeIf { it > 0 } != null) {
                    PaymentsAccessibilityManager.Step.ApprovedWithTip
                } else {
                    PaymentsAccessibilityManager.Step.Approved
                }
            } else null

            is Transaction.State.Authorizing -> if (!info.isCanceled) {
                PaymentsAccessibilityManager.Step.Authorizing
            } else null

            is Transaction.State.Canceling -> null
            is Transaction.State.CancelingAccessibilityMode -> null
            is Transaction.State.CardPresented -> if (cardEntryMode == CardEntryMode.Contactless) {
                PaymentsAccessibilityManager.Step.CardRead
            } else {
                null
            }

            is Transaction.State.Completed -> null
            is Transaction.State.ConfiguringAccessibilityMode -> null
            is Transaction.State.Failed -> when (reason) {
                is TransactionFailureReason.CanceledByBackend,
                is TransactionFailureReason.CanceledByReader,
                is TransactionFailureReason.CanceledByUser,
                is TransactionFailureReason.PinEntranceCanceled,
                is TransactionFailureReason.EmptyResponse,
                is TransactionFailureReason.EmptyPayload,
                is TransactionFailureReason.NetworkError,
                is TransactionFailureReason.SignatureCanceled,
                is TransactionFailureReason.SignatureTimeout -> PaymentsAccessibilityManager.Step.Canceled

                is TransactionFailureReason.BackendError -> {
                    // A backend error whose code equals USER_CANCEL counts as a cancellation.
                    // Every other backend error, and every reason not listed above, is announced
                    // as Declined.
                    if (reason.error == "USER_CANCEL") {
                        PaymentsAccessibilityManager.Step.Canceled
                    } else {
                        PaymentsAccessibilityManager.Step.Declined
                    }
                }

                else -> PaymentsAccessibilityManager.Step.Declined
            }

            is Transaction.State.Initializing -> null
            is Transaction.State.NoReaderAvailable -> null
            is Transaction.State.PaymentAppList -> PaymentsAccessibilityManager.Step.SelectApp
            is Transaction.State.PinEntrance -> null
            is Transaction.State.Preparing -> null
            is Transaction.State.PreparingAccessibilityConfiguration -> null
            is Transaction.State.PresentCard -> if (!info.isCanceled) {
                // A chip prompt and an SCA challenge share the PresentChip step, so both play the
                // same message.
                when (info.cardEntryStatus) {
                    CardEntryStatus.None -> PaymentsAccessibilityManager.Step.WaitingForCard
                    CardEntryStatus.TryAnotherCard -> PaymentsAccessibilityManager.Step.TryAnotherCard
                    CardEntryStatus.PresentChip,
                    CardEntryStatus.ScaChallenge -> PaymentsAccessibilityManager.Step.PresentChip

                    CardEntryStatus.OnDeviceCVMRequired -> PaymentsAccessibilityManager.Step.ConfirmOnDevice
                }
            } else {
                null
            }

            is Transaction.State.ReaderRebooting -> null
            is Transaction.State.ReaderUpdating -> null
            is Transaction.State.RemoveCard -> PaymentsAccessibilityManager.Step.RemoveCard
            is Transaction.State.RequireSignature -> {
                // The signature prompt has separate wording for chip and non-chip entry.
                if (cardEntryMode == CardEntryMode.Chip) {
                    PaymentsAccessibilityManager.Step.SignatureChip
                } else {
                    PaymentsAccessibilityManager.Step.SignatureNoChip
                }
            }

            is Transaction.State.ReservingReader -> null
            is Transaction.State.SelectInstallment -> null
            is Transaction.State.SelectReader -> null
            is Transaction.State.SelectingGratuity -> null
            is Transaction.State.SelectingInstallment -> null
            is Transaction.State.SelectingPaymentApp -> null
            is Transaction.State.UpdateFailed -> null
            is Transaction.State.UploadingSignature -> null
            is Transaction.State.WaitingForGratuity -> PaymentsAccessibilityManager.Step.SelectPercentageTipping
            is Transaction.State.GratuityNotSupported -> null
            is Transaction.State.CancelingGratuity -> null
            is Transaction.State.WaitingReaderConnected -> null
            is Transaction.State.WaitingReaderTurnedOn -> null
            is Transaction.State.WakingUpReader -> null
            is Transaction.State.WrongGratuityValue -> null
            is Transaction.State.WrongPinEntered -> if (lastAttempt) {
                PaymentsAccessibilityManager.Step.LastPinAttempt
            } else {
                PaymentsAccessibilityManager.Step.WrongPin
            }

            is Transaction.State.CompletingFailedTransaction -> null
        }.also {
            // Only mappings that produce a step are logged.
            if (it != null) {
                Log["PaymentsAccessibilityManager"].d("State $this -> Step $it")
            }
        }

    /**
     * While Initializing, a list change keeps or empties the list without choosing a mode. The
     * first transaction change decides the mode, using the list already held.
     */
    private fun reduce(
        current: PaymentsAccessibilityManager.State.Initializing,
        action: PaymentsAccessibilityManager.Action
    ): PaymentsAccessibilityManager.State {
        return when (action) {
            is PaymentsAccessibilityManager.Action.TransactionsChanged -> {
                if (action.active.isNotEmpty()) {
                    PaymentsAccessibilityManager.State.Initializing(action.active)
                } else {
                    PaymentsAccessibilityManager.State.NotActive(action.active)
                }
            }

            is PaymentsAccessibilityManager.Action.TransactionChanged -> {
                processTransactionChange(current.transactions, action)
            }
        }
    }

    private fun reduce(
        current: PaymentsAccessibilityManager.State.NotActive,
        action: PaymentsAccessibilityManager.Action
    ): PaymentsAccessibilityManager.State {
        return when (action) {
            is PaymentsAccessibilityManager.Action.TransactionsChanged -> {
                // Returns to Initializing only when moving from an empty list to a non-empty one.
                // For example, going from no transactions to [t] initializes, while going from [t]
                // to [t, u] stays NotActive with the new list.
                if (current.transactions.isEmpty() && action.active.isNotEmpty()) {
                    PaymentsAccessibilityManager.State.Initializing(action.active)
                } else {
                    PaymentsAccessibilityManager.State.NotActive(action.active)
                }
            }

            is PaymentsAccessibilityManager.Action.TransactionChanged -> {
                processTransactionChange(current.transactions, action)
            }
        }
    }

    private fun reduce(
        current: PaymentsAccessibilityManager.State.Silence,
        action: PaymentsAccessibilityManager.Action
    ): PaymentsAccessibilityManager.State {
        return when (action) {
            is PaymentsAccessibilityManager.Action.TransactionsChanged -> {
                if (action.active.isNotEmpty()) {
                    // A list change keeps the current mode and configuration. Only an empty list
                    // ends accessibility output.
                    PaymentsAccessibilityManager.State.Silence(action.active, current.mode, current.config)
                } else {
                    PaymentsAccessibilityManager.State.NotActive(action.active)
                }
            }

            is PaymentsAccessibilityManager.Action.TransactionChanged -> {
                processTransactionChange(current.transactions, action)
            }
        }
    }

    private fun reduce(
        current: PaymentsAccessibilityManager.State.Speaking,
        action: PaymentsAccessibilityManager.Action
    ): PaymentsAccessibilityManager.State {
        return when (action) {
            is PaymentsAccessibilityManager.Action.TransactionsChanged -> {
                if (action.active.isNotEmpty()) {
                    // The message is carried over unchanged, so mutate sees the same text and does
                    // not speak it again.
                    PaymentsAccessibilityManager.State.Speaking(
                        action.active,
                        current.mode,
                        current.config,
                        current.messageId,
                        current.message
                    )
                } else {
                    PaymentsAccessibilityManager.State.NotActive(action.active)
                }
            }

            is PaymentsAccessibilityManager.Action.TransactionChanged -> {
                processTransactionChange(current.transactions, action)
            }
        }
    }

    /**
     * The mode type selects the message table. The step and transaction state then decide whether
     * the result is Silence or Speaking.
     */
    private fun toState(
        step: PaymentsAccessibilityManager.Step?,
        transactions: List<Transaction>,
        mode: AccessibilityModeType,
        config: AccessibilityModeConfig,
        state: Transaction.State
    ): PaymentsAccessibilityManager.State {
        // SPEECH_MODE_MESSAGES and HIGHCONTRAST_MODE_MESSAGES map steps to string resources. A
        // step missing from the selected table yields Silence.
        val steps = when (mode) {
            AccessibilityModeType.Speech -> SPEECH_MODE_MESSAGES
            AccessibilityModeType.HighContrast -> {
                HIGHCONTRAST_MODE_MESSAGES
            }
        }

        val message = getMessage(state, step, steps)

        return if (message == null) {
            PaymentsAccessibilityManager.State.Silence(transactions, mode, config)
        } else {
            PaymentsAccessibilityManager.State.Speaking(
                transactions,
                mode,
                config,
                message.first,
                message.second
            )
        }
    }

    /**
     * Forwards transaction list changes as TransactionsChanged. Empty becomes two empty lists, and
     * any other manager state is ignored. The reducers read only the active list.
     */
    private val transactionsObserver = object : StateObserver<TransactionsManager.State> {
        override fun onNext(value: TransactionsManager.State) {
            when (value) {
                is TransactionsManager.State.Empty -> action(
                    PaymentsAccessibilityManager.Action.TransactionsChanged(
                        emptyList(), listOf()
                    )
                )

                is TransactionsManager.State.HasTransaction -> {
                    action(
                        PaymentsAccessibilityManager.Action.TransactionsChanged(
                            value.active,
                            value.finished
                        )
                    )
                }

                else -> Unit
            }
        }
    }

    /**
     * Each watched transaction forwards every state change. The action does not say which
     * transaction sent it, so all transactions feed the same single state.
     */
    private val transactionObserver = object : StateObserver<Transaction.State> {
        override fun onNext(value: Transaction.State) {
            action(PaymentsAccessibilityManager.Action.TransactionChanged(value))
        }
    }
}
