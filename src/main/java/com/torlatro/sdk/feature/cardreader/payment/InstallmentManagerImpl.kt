/*
 * Drives installment and account-type selection for each registered reader by reacting to its
 * state stream. Once gratuity is settled, the observer reads the payment configuration and either
 * sends WaitForInstallment with a list of options or goes straight to SetFinalAmount. Entering
 * WaitingForInstallment arms a five-minute timer that fails the transaction. A selection,
 * approval, decline or unregister cancels that timer, and a selection produces the final amount.
 * Each tag gets one ReaderStateObserver, kept in a map guarded by the manager's monitor.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.CardType.Credit
import com.torlatro.sdk.feature.cardreader.payment.CardType.Debit
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager.Command.SetFinalAmount
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager.Command.WaitForInstallment
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.InstallmentsTimeout
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt.PleaseWait
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource.Account
import java.util.concurrent.TimeUnit

internal class InstallmentManagerImpl(
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : InstallmentManager {

    class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val eventsLoop: EventsLoop,
        private val translations: Translations
    ) {

        /**
         * The tag is per reader, so cancelling one reader's timer never touches another reader's.
         */
        private val taskTag = "installment_timeout_task_tag_$tag"
        private val readerStateObserver: StateObserver<ReaderState> = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                when (state) {
                    is GratuityManager.State.HasGratuityValue -> {
                        onHasGratuityValue(state)
                    }

                    is InstallmentManager.State.InstallmentSelected -> {
                        onInstallmentSelected(state)
                    }

                    is InstallmentManager.State.WaitingForInstallment -> {
                        onWaitingForInstallment(state)
                    }

                    is TransactionReaderStates.Approved, is TransactionReaderStates.Declined -> {
                        // Approved or Declined ends the flow and clears any pending timeout.
                        onTransactionFinished()
                    }

                    else -> Unit
                }
            }
        }

        fun register() {
            // Observer callbacks are tied to eventsLoop, the same loop that runs the timeout task.
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
            // Cancelling here stops a pending timeout from commanding a reader that is no longer
            // observed.
            eventsLoop.cancel(taskTag)
        }

        private fun onHasGratuityValue(state: GratuityManager.State.HasGratuityValue) {
            val config = state.transaction.paymentConfiguration

            val installments = config.installmentConfig
            val displayAcctType = config.accountTypeSelectionEnabled

            // Elvis binds tighter than the comparison, so a null config counts as zero options.
            // With options [1] and no account-type choice, the else branch sets the amount
            // directly.
            if (installments?.options?.size ?: 0 > 1 || displayAcctType) {
                // Options are rebuilt on every pass, and the short constructor gives each one a
                // new random UUID.
                val options = when {
                    // Only reachable with account-type selection on, since a null config fails the
                    // size test; offers single-payment Credit and Debit.
                    installments == null -> {
                        listOf(
                            InstallmentOption(Credit, 1),
                            InstallmentOption(Debit, 1)
                        )
                    }

                    // Example: minimum 1000 and amount 500 lands here; with account-type selection
                    // off the result is null, which leads to SetFinalAmount.
                    state.transaction.amount < installments.minimum || !state.transaction.isInstalmentsEnabled -> {
                        // If installment is not supported then leave method null
                        if (displayAcctType) {
                            listOf(
                                InstallmentOption(Credit, 1),
                                InstallmentOption(Debit, 1)
                            )
                        } else {
                            null
                        }
                    }

                    displayAcctType -> {
                        // Options [1, 3, 6] give Credit 1, Credit 3 and Credit 6 plus one Debit 1;
                        // debit never gets installments.
                        installments.options.map { InstallmentOption(Credit, it) } +
                                InstallmentOption(Debit, 1)
                    }

                    else -> {
                        // More than one option and no account-type choice, so every count is
                        // offered for any card type.
                        installments.options.map { InstallmentOption(CardType.Any, it) }
                    }
                }

                reader.command(if (options == null) {
                    SetFinalAmount(state.transaction)
                } else {
                    // The display message is translated with the Account locale source and paired
                    // with the PleaseWait prompt.
                    WaitForInstallment(
                        id = state.transaction.id,
                        options = options,
                        message = translations.translate(
                            Account,
                            R.string.reader_display_reading_card
                        ),
                        readerPrompt = PleaseWait
                    )
                })
            } else {
                // in this case there is no need to provide installment as always only one value
                reader.command(SetFinalAmount(state.transaction))
            }
        }

        private fun onWaitingForInstallment(state: InstallmentManager.State.WaitingForInstallment) {
            // Fail the transaction if no installment is selected within five minutes
            eventsLoop.schedule(
                taskTag, INSTALLMENT_TIMEOUT_INTERVAL_MINUTES, TimeUnit.MINUTES
            ) {
                // The closure keeps this state and fails its transaction with InstallmentsTimeout
                // unless the task tag is cancelled first.
                reader.command(
                    InstallmentManager.Command.Failed(
                        state.transaction.id, InstallmentsTimeout(translations)
                    )
                )
            }
        }

        private fun onInstallmentSelected(state: InstallmentManager.State.InstallmentSelected) {
            // Cancel before acting so the timeout cannot fail a transaction that already has an
            // option.
            eventsLoop.cancel(taskTag)

            val transaction = state.transaction.mutate(state.option)
            reader.command(SetFinalAmount(transaction))
        }

        private fun onTransactionFinished() {
            eventsLoop.cancel(taskTag)
        }
    }

    /**
     * Keyed by registration tag; every read and write happens inside synchronized(this).
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // Removal happens under the lock while unregister runs outside it; an unknown tag yields
        // null and nothing else happens.
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        synchronized(this) {
            if (observers[tag] != null) {
                // Registering a tag twice is treated as a programming error rather than replacing
                // the observer.
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            // The observer is stored under the lock, then subscribed to the reader after the lock
            // is released.
            ReaderStateObserver(tag, reader, eventsLoop, translations)
                .also {
                    observers[tag] = it
                }
        }.register()
    }
}
