/*
 * Builds reader settings objects and the factories they use to load reader info, pick a model,
 * scan for readers and bond with a device. The constructor keeps the shared collaborators, and
 * each private factory method draws on them, so every helper created for a settings object uses
 * the same Bluetooth, readers manager, event loop and user config. Settings receive the factories
 * as function references and call them later, when they need a helper.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import java.util.UUID

internal class PairingManagerImpl(
    private val readersManager: ReadersManager,
    private val analytics: Analytics,
    private val keysStorage: EncryptionKeysStorage,
    private val bluetooth: Bluetooth,
    private val userConfig: State<UserConfig>,
    private val eventsLoop: EventsLoop,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
    private val usbManager: UsbManager,
    private val v3ReaderBetaFlagManager: V3ReaderBetaFlagManager,
    private val transactionsManager: TransactionsManager
    ) : PairingManager {

    /**
     * Uses only the device's name, address and color; its code, rssi and power flag are not passed
     * to the bonder.
     */
    private fun createReaderBonder(
        model: ReaderModel,
        device: Device
    ) = ReaderBonder.create(
        bluetooth = bluetooth,
        manager = readersManager,
        keyStorage = keysStorage,
        model = model,
        name = device.name,
        address = device.address,
        color = device.color,
        userConfigState = userConfig,
        usbManager = usbManager,
        transactionsManager = transactionsManager
    )

    /**
     * Takes no device or model, so the loader depends only on the shared event loop, readers
     * manager and checker.
     */
    private fun createReaderInfoLoader(
    ) = ReadersInfoLoader.create(
        eventsLoop = eventsLoop,
        readersManager = readersManager,
        readerConnectionAvailabilityChecker = readerConnectionAvailabilityChecker
    )

    /**
     * Gets createReaderScanner as a reference, so scanners the picker builds share this instance's
     * Bluetooth and availability checker.
     */
    private fun createReaderModelPicker(
    ) = ReaderModelPicker.create(
        userConfig = userConfig,
        eventsLoop = eventsLoop,
        v3ReaderBetaFlagManager = v3ReaderBetaFlagManager,
        readerScannerFactory = ::createReaderScanner

    )

    /**
     * The nullable availability checker is forwarded as is, null included.
     */
    private fun createReaderScanner(
        model: ReaderModel
    ) = ReaderScanner.create(
        readerModel = model,
        bluetooth = bluetooth,
        readerConnectionAvailabilityChecker = readerConnectionAvailabilityChecker
    )

    /**
     * Gives each new settings object a fresh random UUID, so each call gets its own id.
     */
    override fun createReaderSettings(
    ) = ReaderSettings.create(
        id = UUID.randomUUID(),
        readersManager = readersManager,
        analytics = analytics,
        readersInfoLoaderFactory = ::createReaderInfoLoader,
        readerModelPickerFactory = ::createReaderModelPicker,
        readerScannerFactory = ::createReaderScanner,
        readerBonderFactory = ::createReaderBonder,
        eventsLoop = eventsLoop
    )

}
