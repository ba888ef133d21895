/*
 * Drives the card-removal step after a payment is approved, with one observer per reader tag. The
 * manager keeps a map of tag to observer under its own lock: register adds an observer and
 * attaches it to the reader's state, and forget removes and detaches it. Each observer reacts to
 * reader states. After an approved message, it asks for card status for chip payments or marks the
 * card removed otherwise. It shows a remove-card prompt while the card is still inserted. For the
 * approved-with-tip state, it makes the same check after a two-second delay.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.util.concurrent.TimeUnit

private const val INTERVAL_S = 2L
private const val TAG_PREFIX = "remove_card_message_"

internal class RemoveCardMessageManager(
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {
    /**
     * Keyed by reader tag; read and written only inside synchronized(this).
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    /**
     * The entry is removed under the lock, but unregister runs after the lock is released, so the
     * reader's observer list is never touched while this monitor is held; an unknown tag yields
     * null and nothing happens.
     */
    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    /**
     * A tag may be registered only once; a second register without forget throws AssertionError
     * before any observer is built. The new observer is stored under the lock and attached to the
     * reader's state after the lock is released.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) = synchronized(this) {
        if (observers.containsKey(tag)) {
            throw AssertionError("Reader with tag '$tag' already registered")
        }
        ReaderStateObserver(tag, reader, translations, eventsLoop).also {
            observers[tag] = it
        }
    }.register(eventsLoop)

    internal class ReaderStateObserver(tag: String, internal val reader: Reader, internal val translations: Translations, private val eventsLoop: EventsLoop) {
        // Tag for this reader's delayed task on the events loop; for example, tag "a" gives
        // "remove_card_message_a".
        private val taskTag = TAG_PREFIX + tag

        // Set by unregister. The delayed task checks it because the task may fire after the
        // observer was detached, and @Volatile makes the write visible to whichever thread runs
        // the task.
        @Volatile
        private var unregistered = false

        private val readerStateObserver =
            object : StateObserver<ReaderState> {
                override fun onNext(state: ReaderState) {
                    when (state) {
                        is RemoveCardState.ShownRemoveCardApprovedWithTip -> onShownRemoveCardApprovedWithTip(state)
                        is TransactionApprovedMessageState.ApprovedMessageShown -> onApprovedMessageShown(state)
                        is RemoveCardState.CardStatus -> onCardStatus(state)
                        is RemoveCardState.RemoveCardMessageShown -> onRemoveCardMessageShown(state)
                        else -> Unit
                    }
                }
            }

        private fun onApprovedMessageShown(state: TransactionApprovedMessageState.ApprovedMessageShown) {
            // An approved-message state that is also WaitingCardStatus is ignored, so no command
            // is sent for it.
            if (state is RemoveCardState.WaitingCardStatus) return

            // Chip payments ask the reader for card presence first; any other payment method is
            // marked removed at once.
            if (state.transactionConfig.method == PaymentMethod.Chip) {
                reader.command(RemoveCardCommand.GetCardStatus(state.transaction.id))
            } else {
                reader.command(RemoveCardCommand.SetCardIsRemoved(state.transaction.id))
            }
        }

        private fun onCardStatus(state: RemoveCardState.CardStatus) {
            // Reply to GetCardStatus: if the card is still inserted, the approved text in the
            // account locale is shown with the remove-card prompt; any other presence state ends
            // the step with SetCardIsRemoved.
            if (state.stats.cardPresenceState == CardPresenceState.CardInserted) {
                val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_display_purchase_approved)
                reader.command(
                    RemoveCardCommand.ShowRemoveCardMessage(
                        state.transaction.id,
                        message,
                        ReaderPrompt.ApprovedRemoveCard
                    )
                )
            } else {
                reader.command(RemoveCardCommand.SetCardIsRemoved(state.transaction.id))
            }
        }

        private fun onRemoveCardMessageShown(state: RemoveCardState.RemoveCardMessageShown) {
            // Once the prompt is up, a state that no longer reports CardInserted marks the card
            // removed; while the card is inserted, nothing is sent.
            if (state.stats.cardPresenceState != CardPresenceState.CardInserted) {
                reader.command(RemoveCardCommand.SetCardIsRemoved(state.transaction.id))
            }
        }

        private fun onShownRemoveCardApprovedWithTip(state: RemoveCardState.ShownRemoveCardApprovedWithTip) {
            // Waits two seconds before deciding, using the presence stats of the state captured
            // when the task was scheduled; a task that fires after unregister does nothing.
            eventsLoop.schedule(taskTag, INTERVAL_S, TimeUnit.SECONDS) {
                if (unregistered) return@schedule
                if (state.stats.cardPresenceState != CardPresenceState.CardInserted) {
                    reader.command(RemoveCardCommand.SetCardIsRemoved(state.transaction.id))
                } else {
                    val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_display_purchase_approved)
                    reader.command(
                        RemoveCardCommand.ShowRemoveCardMessage(
                            state.transaction.id,
                            message,
                            ReaderPrompt.ApprovedRemoveCard
                        )
                    )
                }
            }
        }

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        // The flag is set before detaching so that a pending delayed task also becomes a no-op;
        // the task itself is not cancelled.
        fun unregister() {
            unregistered = true
            reader.state.removeObserver(readerStateObserver)
        }
    }
}
