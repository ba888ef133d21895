/*
 * Declares the internal entry point that hands out reader settings objects, with a factory that
 * wires every collaborator into the single shown implementation. Callers call create once with the
 * shared managers, storage, Bluetooth, user config and event loop, then call createReaderSettings
 * as needed.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

internal interface PairingManager {
    /**
     * Returns a ReaderSettings; the shown implementation builds a new one on each call.
     */
    fun createReaderSettings(): ReaderSettings

    companion object {
        /**
         * Passes every argument straight through to PairingManagerImpl in the same order; the
         * availability checker may be null and is forwarded unchanged.
         */
        internal fun create(
            readersManager: ReadersManager,
            analytics: Analytics,
            keysStorage: EncryptionKeysStorage,
            bluetooth: Bluetooth,
            userConfig: State<UserConfig>,
            eventsLoop: EventsLoop,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
            usbManager: UsbManager,
            v3ReaderBetaFlagManager: V3ReaderBetaFlagManager,
            transactionsManager: TransactionsManager
        ): PairingManager {
            return PairingManagerImpl(
                readersManager,
                analytics,
                keysStorage,
                bluetooth,
                userConfig,
                eventsLoop,
                readerConnectionAvailabilityChecker,
                usbManager,
                v3ReaderBetaFlagManager,
                transactionsManager,
            )
        }
    }
}
