/*
 * Drives the key check of DatecsV2 and DatecsV3 readers from their state changes. register and
 * forget keep one observer per tag in a map guarded by this, and subscription or unsubscription
 * happens outside the lock. On Unauthorized the observer sends SetupEncryption with the tag's
 * stored ChannelEncryption, or SetKeyIsNotValid if none is stored. On VerifyKey it sends VerifyKey
 * with the key check value taken from the state's own encryption. Other states are ignored.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage

internal class DatecsReaderAuthorizer(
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
        // Other models get no observer, and forget for their tag does nothing.
        if (model != ReaderModel.DatecsV3 && model != ReaderModel.DatecsV2) {
            return
        }
        val observer = synchronized(this) {
            // Registering the same tag twice without forget in between throws AssertionError.
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderStateObserver(tag, reader, keysStorage).also {
                observers[tag] = it
            }
        }
        observer.register(eventsLoop)
    }

    class ReaderStateObserver(
        private val tag: String,
        private val reader: Reader,
        private val keysStorage: EncryptionKeysStorage
    ): StateObserver<ReaderState> {
        /**
         * The key is looked up at each Unauthorized, so a key stored after registration is used
         * the next time.
         */
        private fun onUnauthorized() {
            val encryption = keysStorage.encryption(tag)
            if (encryption != null) {
                reader.command(DatecsReaderCommand.SetupEncryption(encryption))
            } else {
                reader.command(DatecsReaderCommand.SetKeyIsNotValid)
            }
        }

        /**
         * Runs for the VerifyKey state; the kcv comes from the encryption the state holds, not
         * from storage.
         */
        private fun onChannelEncrypted(state: DatecsReader.State.VerifyKey) {
            reader.command(DatecsReaderCommand.VerifyKey(state.encryption.kcv))
        }

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(this, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(this)
        }

        override fun onNext(value: ReaderState) {
            if (value is DatecsReader.State.Unauthorized) {
                onUnauthorized()
            } else if (value is DatecsReader.State.VerifyKey) {
                onChannelEncrypted(value)
            }
        }
    }

}
