/*
 * Holds one card reader, identified by a tag, together with its observable CardReaderState. create
 * passes in storage, translations, update analytics, the events loop and the transactions manager,
 * and returns a CardReaderStateObserverImpl. Input arrives as Action values passed to action: a
 * transactions manager state change, a reader state change, a reconnect request, or destruction.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.storage.ReadersStorage
import com.torlatro.sdk.feature.cardreader.readers.update.ReaderUpdateAnalyticsReporter

internal interface CardReaderStateObserver {
    val reader: Reader
    val state: State<CardReaderState>
    fun action(action: Action)

    companion object Factory {
        fun create(
            tag: String,
            info: CardReaderInfo,
            reader: Reader,
            storage: ReadersStorage,
            translations: Translations,
            reporter: ReaderUpdateAnalyticsReporter,
            eventsLoop: EventsLoop,
            transactionsManager: TransactionsManager
        ): CardReaderStateObserver = CardReaderStateObserverImpl(
            tag,
            info,
            reader,
            storage,
            translations,
            reporter,
            eventsLoop,
            transactionsManager
        )
    }

    /**
     * Closed set of inputs. Reconnect and Destroy are singletons with no data, while the other two
     * actions carry the new state.
     */
    sealed class Action {
        class TransactionsManagerStateChanged(val state: TransactionsManager.State) : Action()
        class StateChanged(val state: ReaderState) : Action()
        object Reconnect : Action()
        object Destroy : Action()
    }
}
