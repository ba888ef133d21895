/*
 * Ends a transaction on the reader after the card is removed, keeping one observer per reader tag
 * in a lock-guarded map. When a card is removed, the DatecsV3 model completes at once, while other
 * models first show a thank-you text. Once that text is shown, Complete is sent two seconds later.
 * A disconnect or sleep cancels the pending task for that reader.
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

private const val INTERVAL_S = 2L
private const val TAG_PREFIX = "thankyou_message_"

internal class ThankYouMessageManager(private val translations: Translations, private val eventsLoop: EventsLoop) : ReaderStateManager {
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    /**
     * Removes the entry under the lock and detaches the observer outside it; a pending completion
     * task is not cancelled here.
     */
    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    /**
     * Duplicate tags throw AssertionError; the observer is stored under the lock and attached
     * after the lock is released.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) = synchronized(this) {
        if (observers.containsKey(tag)) {
            throw AssertionError("Reader with tag '$tag' already registered")
        }
        ReaderStateObserver(tag, reader, translations, eventsLoop).also {
            observers[tag] = it
        }
    }.register()

    internal class ReaderStateObserver(tag: String, private val reader: Reader, private val translations: Translations, private val eventsLoop: EventsLoop) {
        // Per-reader task tag, so cancel and schedule target only this reader's pending
        // completion.
        private val taskTag = TAG_PREFIX + tag

        private val readerStateObserver =
            object : StateObserver<ReaderState> {
                override fun onNext(state: ReaderState) {
                    when {
                        // Disconnected or Sleeping is checked first, so the scheduled Complete is
                        // dropped when the reader goes away.
                        state is ReaderState.Disconnected || state is ReaderState.Sleeping -> onDisconnected()
                        state is RemoveCardState.CardIsRemoved -> onCardIsRemoved(state)
                        state is ThankYouMessageState.ThankYouMessageShown -> onShowingThankYouMessage(state)
                        else -> Unit
                    }
                }
            }

        private fun onCardIsRemoved(state: RemoveCardState.CardIsRemoved) {
            // DatecsV3 skips the thank-you message and completes right away; every other model
            // gets the translated text with the ThankYou prompt.
            if (state.info.model == ReaderModel.DatecsV3) {
                reader.command(TransactionReaderCommands.Complete(state.transaction.id))
            } else {
                val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_receipt_thank_you)
                reader.command(
                    ThankYouMessageCommand.ShowThankYouMessage(
                        state.transaction.id,
                        message,
                        ReaderPrompt.ThankYou
                    )
                )
            }
        }

        private fun onDisconnected() = eventsLoop.cancel(taskTag)

        private fun onShowingThankYouMessage(state: ThankYouMessageState.ThankYouMessageShown) {
            // The thank-you text stays on screen for two seconds before Complete is sent, unless a
            // disconnect or sleep cancels the task first.
            eventsLoop.schedule(taskTag, INTERVAL_S, TimeUnit.SECONDS) {
                reader.command(TransactionReaderCommands.Complete(state.transaction.id))
            }
        }

        fun register() {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }
}
