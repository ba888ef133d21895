/*
 * Watches DatecsV2 and DatecsV3 readers and answers the WakingUp state for each one. register
 * creates one ReaderStateObserver per tag and stores it under a lock on this, then subscribes it
 * to the reader's state on the events loop. forget removes the observer under the same lock and
 * unsubscribes it. When a reader enters WakingUp, its observer encrypts the state's cnValue with
 * the key stored for its tag and sends the result as SendWakeupChain, or sends SetKeyIsNotValid
 * when no key is stored.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage

internal class DatecsKnockerUpper(
    private val keysStorage: EncryptionKeysStorage,
    private val eventsLoop: EventsLoop
): ReaderStateManager {
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        val observer = synchronized(this) {
            observers.remove(tag)
        }
        observer?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Other models are skipped without an entry, so a later forget for their tag finds nothing
        // and does nothing.
        if (model != ReaderModel.DatecsV3 && model != ReaderModel.DatecsV2) {
            return
        }
        val observer = synchronized(this) {
            // A second register for the same tag, with no forget in between, throws
            // AssertionError.
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderStateObserver(tag, reader, keysStorage).also {
                observers[tag] = it
            }
        }
        // Subscribing happens outside the lock, after the map already holds the observer.
        observer.register(eventsLoop)
    }

    class ReaderStateObserver(
        private val tag: String,
        private val reader: Reader,
        private val keysStorage: EncryptionKeysStorage
    ): StateObserver<ReaderState> {
        /**
         * The key is looked up at each WakingUp, so a key stored or replaced after registration is
         * the one used.
         */
        private fun onWakingUp(state: DatecsReader.State.WakingUp) {
            val encryption = keysStorage.encryption(tag) ?: run { reader.command(DatecsReaderCommand.SetKeyIsNotValid); return }
            // The output buffer has the same length as cnValue, and encrypt writes into it.
            val encrypted = ByteArray(state.cnValue.size)
            encryption.encrypt(state.cnValue, out = encrypted)
            reader.command(DatecsReaderCommand.SendWakeupChain(encrypted))
        }

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(this, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(this)
        }

        override fun onNext(value: ReaderState) {
            if (value is DatecsReader.State.WakingUp) {
                onWakingUp(value)
            }
        }
    }
}
