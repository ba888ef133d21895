/*
 * Defines the card reader manager's contract, as a state holder driven by actions, and builds its
 * production instance. Callers send `Action` values through `action` and observe the resulting
 * `State` through `state`. `create` builds the shared storage, the list of `ReaderStateManager`s
 * and the `TransactionsManager`. It then passes factories for readers, observers and the pairing
 * manager into `ReadersManagerImpl`, so those objects can be built later. Objects created before
 * the manager, such as the touch V1 manager and the availability checker, receive it only after it
 * exists.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import android.content.Context
import android.os.PowerManager
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.asFlow
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurationAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfiguratorImpl
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfiguratorStarter
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.V3ReaderBetaFlagManager
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.update.ReaderUpdateAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsKnockerUpper
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderAuthorizer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsSleepMonitor
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsStayAwakeMonitor
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderResetReporter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Manager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdaterImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcherImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.UpdateDebugger
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManagerAnalytics
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform

internal interface ReadersManager {

    val pairingManager: PairingManager
    val paymentAccessibilityManager: PaymentsAccessibilityManager
    /**
     * Written fully qualified because the nested `State` class below shadows the commons `State`
     * type inside this interface.
     */
    val state: com.torlatro.sdk.commons.state.State<State>
    val transactionsManager: TransactionsManager
    fun action(action: Action)

    /**
     * Every state after `Initial` and `NoUserProfile` carries the `UserConfig` it applies to. Only
     * `HasReaders` holds the reader states and their observers, keyed by a String.
     */
    sealed class State {

        object Initial : State() {
            /**
             * Each `toString` returns only the case name, so logging a state never prints the user
             * config, readers or observers it holds.
             */
            override fun toString() = "Initial"
        }

        object NoUserProfile : State() {
            override fun toString() = "NoUserProfile"
        }

        class Paused(internal val user: UserConfig) : State() {
            override fun toString() = "Paused"
        }

        class Loading(internal val user: UserConfig) : State() {
            override fun toString() = "Loading"
        }

        class Empty(internal val user: UserConfig) : State() {
            override fun toString() = "Empty"
        }

        class HasReaders(
            val user: UserConfig,
            val readers: List<CardReaderState>,
            internal val observers: Map<String, CardReaderStateObserver>) : State() {
            override fun toString() = "HasReaders"
        }
    }

    sealed class Action {

        object Start : Action() {
            override fun toString() = "Start"
        }

        object Stop : Action() {
            override fun toString() = "Stop"
        }

        /**
         * Unlike `RestoreReaders`, this carries an already built `Reader` alongside its tag and
         * info.
         */
        class Save(val tag: String, val info: CardReaderInfo, val reader: Reader) : Action() {
            override fun toString() = "Save"
        }

        class Forget(val tag: String) : Action() {
            override fun toString() = "Forget"
        }

        class ReaderStateChanged(val state: CardReaderState) : Action() {
            override fun toString() = "ReaderStateChanged"
        }

        class ProfileStateChanged(val user: UserConfig) : Action() {
            override fun toString() = "ProfileStateChanged"
        }

        /**
         * Restores several readers at once as (tag, info) pairs for the given user. No `Reader`
         * instances are supplied, unlike `Save`.
         */
        class RestoreReaders(
            val readers: List<Pair<String, CardReaderInfo>>,
            val user: UserConfig) : Action() {
            override fun toString() = "RestoreReaders"
        }
    }

    companion object {
        fun create(
            context: Context,
            bluetooth: Bluetooth,
            networkModule: NetworkModule,
            appInfo: AppInfo,
            merchantConfig: MerchantConfig,
            authStateProvider: AuthStateProvider,
            analytics: Analytics,
            translations: Translations,
            locationInfo: LocationInfo): ReadersManager {

            // All the state managers, the checker, the observers and the manager itself are handed
            // this one loop, created lazily in ReadersManagerKt.
            val loop = EventsLoop.readers
            val touchV1Manager = DatecsReaderTouchV1Manager.create(context, analytics, loop)
            // The availability checker is only used on non-touch hardware
            val checkAvailability = !touchV1Manager.info.isDatecsReaderTouchHardware
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val storage = Storage.create(context, appInfo.deviceId)
            val readerStateManagers = mutableListOf<ReaderStateManager>(

                DatecsReaderAuthorizer(storage.encryptionKeys, loop),

                ReaderConfiguratorImpl(
                    storage.configuration,
                    networkModule,
                    appInfo,
                    Platform,
                    locationInfo,
                    merchantConfig.userConfigState,
                    translations,
                    loop),

                ReaderConfiguratorStarter(networkModule, loop),

                DatecsKnockerUpper(storage.encryptionKeys, loop),

                DatecsUpdateDescriptorsFetcherImpl(networkModule, translations, loop, UpdateDebugger.updateDebugger),

                DatecsSoftwareUpdaterImpl(storage.update, networkModule, appInfo, Platform.info, locationInfo, loop),

                DatecsSleepMonitor(loop),

                DatecsStayAwakeMonitor(powerManager, loop),

                ReaderConfigurationAnalyticsReporter(analytics, loop, appInfo),

                ReaderResetReporter(analytics, loop, appInfo)
            )

            val userConfigState = merchantConfig.userConfigState
            val v3ReaderBetaFlagManager = V3ReaderBetaFlagManager.create()
            val availableReadersHolder = AvailableReadersHolder.create(v3ReaderBetaFlagManager)
            // `takeIf` yields null when `checkAvailability` is false, and the `?.let` then skips
            // building the checker.
            val readerCheckerBluetooth = bluetooth.takeIf { checkAvailability }
            val readerCheckerImpl = readerCheckerBluetooth?.let { ReaderConnectionAvailabilityCheckerImpl(loop, it) }
            val transactionsManager = TransactionsManager.create(
                context,
                networkModule,
                appInfo,
                locationInfo,
                merchantConfig,
                analytics,
                translations,
                availableReadersHolder,
                readerCheckerImpl,
                touchV1Manager.transactionAccessibilityFactory)
            // Order matters here: this needs `transactionsManager`, which itself needs
            // `availableReadersHolder` and the optional checker built above.
            readerStateManagers += transactionsManager.stateManagers + BuildSpecificStateManagers.list(loop, storage)
            val usbManager = UsbManager.create(context)
            // Only a factory is passed on. Readers are built from a tag and info when the manager
            // needs them, and all share the same bluetooth, USB and transactions dependencies.
            val readerFactory: (String, CardReaderInfo) -> Reader = { tag, info -> Reader.create(touchV1Manager, bluetooth, tag, info, userConfigState, usbManager, transactionsManager) }
            // Builds a new `ReaderUpdateAnalyticsReporter` for each reader, so each observer
            // reports against its own reader.
            val observerFactory: (String, CardReaderInfo, Reader) -> CardReaderStateObserver = { tag, info, reader ->
                val reporter = ReaderUpdateAnalyticsReporter(analytics, context, reader)
                CardReaderStateObserver.Factory.create(tag, info, reader, storage.readers, translations, reporter, loop, transactionsManager)
            }
            // Takes the manager as an argument because `PairingManager` depends on the
            // `ReadersManager`, which does not exist yet at this point.
            val pairingManagerFactory: (ReadersManager) -> PairingManager = { manager -> PairingManager.create(manager, analytics, storage.encryptionKeys, bluetooth, userConfigState, loop, readerCheckerImpl, usbManager, v3ReaderBetaFlagManager, transactionsManager) }

            // Runs as a side effect of `create`, before the manager is built, so USB setup does
            // not wait for the first action.
            UsbFeatureManager.onUserConfigReady(context, userConfigState)
            UsbManagerAnalytics.create(usbManager, analytics).start()

            val readersManager = ReadersManagerImpl(
                readerStateManagers,
                transactionsManager,
                availableReadersHolder,
                touchV1Manager.accessibilityManager,
                storage.readers, readerFactory, observerFactory, pairingManagerFactory, userConfigState, loop, v3ReaderBetaFlagManager)
            // The touch V1 manager was created before the readers manager, so it can only receive
            // references to it and the transactions manager here, after construction.
            touchV1Manager.inject(readersManager, transactionsManager)

            // The checker starts watching manager state, collected on the readers loop, only once
            // the manager exists. Nothing happens on touch hardware, where the checker is null.
            readerCheckerImpl?.onReadersManagerStateReady(readersManager.state.asFlow(loop))

            return readersManager
        }
    }
}
