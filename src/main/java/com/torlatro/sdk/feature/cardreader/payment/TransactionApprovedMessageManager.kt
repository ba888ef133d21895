/*
 * Drives the approved-message step of a card transaction for each registered reader. Each reader
 * tag gets one ReaderStateObserver, which listens to the reader's state on the events loop. When
 * the transaction is approved, the observer completes it, shows a translated approved message, or
 * marks the message shown at once. A showing state then schedules the shown mark after a delay
 * that depends on the reader model. Disconnecting or sleeping cancels that pending mark.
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
import java.util.concurrent.TimeUnit

/**
 * How long the approved message stays up: DatecsTouchV1 waits 2500 ms, DatecsV3 waits 2000 ms, and
 * every other model waits 1500 ms.
 */
private const val INTERVAL_ON_DEVICE_MS = 2500L // ms
private const val INTERVAL_ON_READER_MS = 1500L // ms
private const val INTERVAL_ON_V3_MS = 2000L // ms
/**
 * Prefixed to the reader tag to name that reader's scheduled task; for example, tag r1 gives
 * completed_message_r1.
 */
private const val TAG_PREFIX = "completed_message_"

class TransactionApprovedMessageManager(
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {

    /**
     * Removes the entry under the lock but unregisters outside it; an unknown tag finds no
     * observer, so nothing happens.
     */
    override fun forget(tag: String) {
        val observer: ReaderStateObserver?
        synchronized(this) { observer = this.observers.remove(tag) }
        observer?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer: ReaderStateObserver
        synchronized(this) {
            // A tag can be registered only once until it is forgotten; registering it a second
            // time throws.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            observer = ReaderStateObserver(tag, model, reader, translations, eventsLoop)
                .also { observers[tag] = it }
        }
        // Attaches to the reader state only after the map entry exists, and does so outside the
        // synchronized block.
        observer.register()
    }

    /**
     * Maps each tag to its observer; every read and write goes through synchronized(this).
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    class ReaderStateObserver(
        tag: String,
        private val readerModel: ReaderModel,
        private val reader: Reader,
        private val translations: Translations,
        private val eventsLoop: EventsLoop
    ) {

        @Suppress("VariableNaming")
        private val taskTag: String = TAG_PREFIX + tag

        fun register() {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                when {
                    state is ReaderState.Disconnected ||
                        state is ReaderState.Sleeping -> onDisconnected()

                    state is TransactionReaderStates.Approved -> onTransactionApproved(state)
                    state is TransactionApprovedMessageState.ShowingApprovedMessage ->
                        onShowingApprovedMessage(state)

                    else -> Unit
                }
            }
        }

        // Cancels the pending shown mark so it is not sent to a reader that has gone away or is
        // asleep.
        private fun onDisconnected() {
            eventsLoop.cancel(taskTag)
        }

        private fun onShowingApprovedMessage(state: TransactionApprovedMessageState.ShowingApprovedMessage) {
            val interval = when (readerModel) {
                ReaderModel.DatecsTouchV1 -> INTERVAL_ON_DEVICE_MS
                ReaderModel.DatecsV3 -> INTERVAL_ON_V3_MS
                else -> INTERVAL_ON_READER_MS
            }
            // Scheduled under taskTag so that onDisconnected can cancel it; the command carries
            // the transaction id taken from this state.
            eventsLoop.schedule(taskTag, interval, TimeUnit.MILLISECONDS) {
                reader.command(TransactionApprovedMessageCommand.SetApprovedMessageShown(state.transaction.id))
            }
        }

        private fun onTransactionApproved(state: TransactionReaderStates.Approved) {
            // Detached transactions skip the message step and are completed directly.
            if (state.isDetachedFromReader) {
                reader.command(TransactionReaderCommands.Complete(state.transaction.id))
            } else if (state.transactionConfig.method == PaymentMethod.Contactless ||
                readerModel == ReaderModel.DatecsTouchV1
            ) {
                // Only contactless payments, or any payment on a DatecsTouchV1, show the approved
                // text, translated from the account locale.
                val message = translations.translate(
                    Translations.LocaleSource.Account,
                    R.string.reader_display_purchase_approved_no_card
                )

                reader.command(
                    TransactionApprovedMessageCommand.ShowApprovedMessage(
                        state.transaction.id,
                        message,
                        ReaderPrompt.Approved
                    )
                )
            } else {
                // All other cases, such as a non-contactless payment on a DatecsV3, skip the
                // display and mark the message shown at once.
                reader.command(TransactionApprovedMessageCommand.SetApprovedMessageShown(state.transaction.id))
            }
        }
    }
}
