/*
 * Watches the state of each registered reader and, when a transaction is declined, commands the
 * reader to show a translated purchase-aborted message. When the reader reports that the message
 * is shown, it schedules a Complete command for that transaction two seconds later on the events
 * loop. The manager keeps one observer per tag in a map that is only touched inside synchronized
 * blocks, while adding and removing state observers happens outside the lock. A disconnected or
 * sleeping reader cancels any pending completion, registering a tag twice throws, and forgetting
 * an unknown tag does nothing.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build

import java.util.UUID
import java.util.concurrent.TimeUnit

class PaymentCanceledMessageManager(
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
) : ReaderStateManager {
    /**
     * Keyed by reader tag and read or changed only inside synchronized(this).
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        val observer =
            synchronized(this) {
                observers.remove(tag)
            }

        // Removal happens under the lock, but unregistering from the reader's state runs after the
        // lock is released.
        observer?.unregister()
    }

    override fun register(
        tag: String,
        model: ReaderModel,
        reader: Reader,
    ) {
        val observer =
            synchronized(this) {
                if (observers.containsKey(tag)) {
                    // A duplicate tag throws and leaves the observer that is already stored in
                    // place.
                    throw AssertionError("Reader with tag '$tag' already registered")
                }

                ReaderStateObserver(
                    tag = tag,
                    reader = reader,
                    translations = translations,
                    eventsLoop = eventsLoop,
                ).also {
                    observers[tag] = it
                }
            }

        // Listening to reader state starts only after the map holds the observer, and outside the
        // lock.
        observer.register()
    }

    class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val translations: Translations,
        private val eventsLoop: EventsLoop,
    ) {
        /**
         * Each reader gets its own task tag, for example tag "A" gives
         * "payment_canceled_message_A", so scheduling and cancelling affect only that reader's
         * pending completion.
         */
        private val taskTag = "${TAG_PREFIX}$tag"

        private val readerStateObserver =
            object : StateObserver<ReaderState> {
                override fun onNext(state: ReaderState) {
                    when {
                        // Disconnected or Sleeping is checked first, and any state that matches no
                        // branch is ignored.
                        state is ReaderState.Disconnected || state is ReaderState.Sleeping -> onDisconnected()
                        state is TransactionReaderStates.Declined -> {
                            onDeclined(state)
                        }
                        state is PaymentCanceledMessageState.PaymentCanceledMessageShown -> onShowingPaymentCanceledMessage(
                            state,
                        )
                    }
                }
            }

        private fun completeTransaction(transactionId: UUID) {
            // Sends Complete after INTERVAL_S (2) seconds, under taskTag so that onDisconnected
            // can cancel it before it runs.
            eventsLoop.schedule(taskTag, INTERVAL_S, TimeUnit.SECONDS) {
                reader.command(TransactionReaderCommands.Complete(transactionId))
            }
        }

        private fun onDeclined(state: TransactionReaderStates.Declined) {
            val transactionId = state.transaction.id
            // The text is translated using the Account locale source.
            val message =
                translations.translate(
                    Translations.LocaleSource.Account,
                    R.string.reader_display_purchase_aborted,
                )

            reader.command(
                PaymentCanceledMessageCommand.ShowPaymentCanceledMessage(
                    transactionId = transactionId,
                    message = message,
                    readerPrompt = ReaderPrompt.PaymentCancelled,
                ),
            )
        }

        private fun onDisconnected() {
            eventsLoop.cancel(taskTag)
        }

        private fun onShowingPaymentCanceledMessage(state: PaymentCanceledMessageState.PaymentCanceledMessageShown) {
            val transactionId = state.transaction.id
            // Torlatro terminals always complete. Other readers complete only when the user
            // canceled; any other reason leaves the transaction as it is.
            if (Build.isTorlatroTerminal()) {
                completeTransaction(transactionId)
            } else {
                when (state.reason) {
                    is TransactionFailureReason.CanceledByUser -> completeTransaction(transactionId)
                    else -> {
                        // don't handle failures to show payment canceled message
                    }
                }
            }
        }

        fun register() {
            // State updates are delivered on eventsLoop, the same loop that runs the delayed
            // completion.
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }
}

/**
 * Delay in seconds between the message being shown and the transaction being completed.
 */
private const val INTERVAL_S = 2L
private const val TAG_PREFIX = "payment_canceled_message_"
