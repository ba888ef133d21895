/*
 * Authorizes Datecs V2 readers by watching each registered reader's state. When a reader reports
 * Unauthorized, it gets an encryption setup built from the key stored under its tag, or is told
 * the key is not valid if no key is stored. When it reports VerifyKey, it is sent the key check
 * value to verify. Registrations are kept per tag under a lock, and observers are attached or
 * detached outside that lock.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage

internal class DatecsReaderV2Authorizer(
    private val keysStorage: EncryptionKeysStorage,
    private val eventsLoop: EventsLoop,
) : ReaderStateManager {

    private val observers = mutableMapOf<String, ReaderStateObserver>()

    /**
     * The entry is removed inside the lock and unregistered outside it, and a tag with no entry is
     * a no-op.
     */
    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Other models are ignored, so forget later finds no entry for their tag.
        if (model != ReaderModel.DatecsV2) return
        synchronized(this) {
            if (observers.contains(tag))
                throw AssertionError("Reader with tag '$tag' already registered")
            ReaderStateObserver(tag, reader, keysStorage)
                .also { observers[tag] = it }
        }.register(eventsLoop)
    }

    class ReaderStateObserver(
        private val tag: String,
        private val reader: Reader,
        private val keysStorage: EncryptionKeysStorage,
    ) : StateObserver<ReaderState> {

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(this, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(this)
        }

        override fun onNext(state: ReaderState) {
            // Any other reader state is ignored.
            when (state) {
                is DatecsReader.State.Unauthorized -> onUnauthorized()
                is DatecsReader.State.VerifyKey -> onChannelEncrypted(state)
            }
        }

        private fun onUnauthorized() {
            keysStorage.encryption(tag)
                ?.let { reader.command(DatecsReaderCommand.SetupEncryption(it)) }
                ?: reader.command(DatecsReaderCommand.SetKeyIsNotValid)

        }

        private fun onChannelEncrypted(state: DatecsReader.State.VerifyKey) {
            reader.command(DatecsReaderCommand.VerifyKey(state.encryption.kcv))
        }

    }

}
