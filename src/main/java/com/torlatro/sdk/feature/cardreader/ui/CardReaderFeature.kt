/*
 * Exposes the card-reader payment feature through a companion object that serves as both its
 * configuration and its single process-wide entry point. setup must run first, because initSdk
 * reads networkModule, a lateinit field that throws UninitializedPropertyAccessException if it is
 * still unset. internalInit then builds the translation, Bluetooth, barcode, readers, refunds and
 * update-notification objects once. It wraps them in a CardReaderFeatureImpl held as the delegate
 * and publishes three of them into the global context. start, stop and every manager property
 * forward to that delegate and throw CardReaderFeatureNotInitializedException before init.
 * requirements, screen and their dev-mode variants map each action to prerequisites and a
 * Fragment, while headless answers Transaction by suspending on a refunds lookup.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.content.Context

import androidx.fragment.app.Fragment

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.core.ModuleStore
import com.torlatro.sdk.core.Register
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.core.permission.Prerequisite.Authentication.Elevated
import com.torlatro.sdk.core.permission.Prerequisite.Authentication.Granted
import com.torlatro.sdk.core.permission.Prerequisite.Permission
import com.torlatro.sdk.core.permission.Prerequisite.SystemFeature
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityDelegate
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.peripherals.barcode.BarcodeScannerManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build.Companion.isTorlatroTerminal
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.update.NotificationFactory
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationManager
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction.DirectPair
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction.Payment
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction.Refund
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction.Settings
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction.TippingSettings
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction.Transaction
import com.torlatro.sdk.feature.cardreader.ui.applink.isActionValid
import com.torlatro.sdk.feature.cardreader.ui.applink.toAppLinkReaderPairData
import com.torlatro.sdk.feature.cardreader.ui.devmode.payment.DevModeCardPaymentActivity
import com.torlatro.sdk.feature.cardreader.ui.devmode.refund.DevModeCardRefundActivity
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentActivity
import com.torlatro.sdk.feature.cardreader.ui.readers.CardReadersActivity
import com.torlatro.sdk.feature.cardreader.ui.readers.TouchReaderInfoSettings
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundsActivity
import com.torlatro.sdk.feature.cardreader.ui.settings.TerminalTippingSettingsFragment
import com.torlatro.sdk.feature.cardreader.ui.settings.TippingSettingsFragment
import com.torlatro.sdk.feature.cardreader.ui.settings.v3.V3TippingSettingsFragment
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.DevModeFeature
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.ui.TorlatroResult

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Surface of managers and version info that callers use; the companion below implements it by
 * forwarding to the delegate, so callers reach the feature through the companion itself.
 */
@Suppress("detekt.TooManyFunctions")
internal interface CardReaderFeature {
    val readersManagerState: State<ReadersManager.State>
    val barcodeScannerManager: BarcodeScannerManager
    val paymentsAccessibilityManager: PaymentsAccessibilityManager
    val pairingManager: PairingManager
    val transactionsManager: TransactionsManager
    val refundsManager: RefundsManager
    val bluetooth: Bluetooth
    val versionName: String
    val versionCode: Int

    /**
     * As a companion it exists once per process, so the networkModule and delegate it reads and
     * writes are shared by every caller.
     */
    companion object Configuration : CardReaderFeature, FeatureConf, DevModeFeature {

        /**
         * Assigned only in setup, so calling internalInit before setup fails as soon as initSdk
         * passes networkModule to ReadersManager.create.
         */
        private lateinit var networkModule: NetworkModule

        override val ID = "CardReaderPayments"

        /**
         * Passes every argument to initSdk explicitly, so initSdk's defaults for
         * analyticsWhileRoaming and config never apply on this path.
         */
        override fun internalInit(
            context: Context,
            serviceProvider: ServiceProvider,
            merchantConfig: MerchantConfig,
            authStateProvider: AuthStateProvider,
            locationInfo: LocationInfoController,
            analytics: Analytics,
            appInfo: AppInfo,
            isDebug: Boolean,
            analyticsWhileRoaming: Boolean,
            config: ExternalConfig?,
            globalContext: TorlatroGlobalContext.Initializer
        ) = initSdk(
            context,
            serviceProvider,
            merchantConfig,
            authStateProvider,
            locationInfo,
            analytics,
            appInfo,
            isDebug,
            analyticsWhileRoaming,
            config,
            globalContext
        )

        private fun initSdk(
            context: Context,
            serviceProvider: ServiceProvider,
            merchantConfig: MerchantConfig,
            authStateProvider: AuthStateProvider,
            locationInfoController: LocationInfoController,
            analytics: Analytics,
            appInfo: AppInfo,
            isDebug: Boolean,
            analyticsWhileRoaming: Boolean = false,
            config: ExternalConfig? = null,
            globalContext: TorlatroGlobalContext.Initializer
        ) {
            // Double-checked: the unlocked test skips the lock once initialised, and the repeat
            // inside synchronized stops two threads that both passed the first test from building
            // two sets of managers. Later calls return without effect, even with different
            // arguments.
            if (delegate != null) return
            synchronized(this) {
                if (delegate != null) return

                // One Translations instance, built from the merchant's user config state, is
                // shared by the readers manager and the refunds manager.
                val translations = Translations.create(context, merchantConfig.userConfigState)
                val bluetooth = Bluetooth.create(context)
                val barcodeScannerManager = BarcodeScannerManager.create()
                // The readers manager owns the transactions, pairing and accessibility managers
                // that are read off it below, so it must be created before the delegate and the
                // global-context entries.
                val readersManager = ReadersManager.create(
                    context,
                    bluetooth,
                    networkModule,
                    appInfo,
                    merchantConfig,
                    authStateProvider,
                    analytics,
                    translations,
                    locationInfoController
                )
                // Takes the readers manager it reports on, which is why it is built after it.
                val updateNotificationManager =
                    UpdateNotificationManager(context, readersManager, NotificationFactory.create(context))
                val refundsManager = RefundsManager.create(
                    merchantConfig,
                    networkModule,
                    appInfo,
                    locationInfoController,
                    translations
                )
                val analyticReporter = InternalAnalyticsReporter.create(
                    analytics
                )
                // The only assignment to the delegate in this file; from here on start, stop and
                // every property forward to this instance instead of throwing.
                delegate = CardReaderFeatureImpl(
                    translations,
                    bluetooth = bluetooth,
                    transactionsManager = readersManager.transactionsManager,
                    barcodeScannerManager = barcodeScannerManager,
                    pairingManager = readersManager.pairingManager,
                    refundsManager = refundsManager,
                    analyticsReporter = analyticReporter,
                    readersManager = readersManager,
                    notificationManager = updateNotificationManager,
                    locationInfoController = locationInfoController,
                    eventsLoop = EventsLoop.background,
                    appInfo = appInfo
                )

                // Registers a factory under the delegate's class key that ignores both of its
                // arguments and returns the instance captured here, so lookups by that type
                // receive the one owned by this readers manager.
                val paymentsAccessibilityDelegate = readersManager.paymentAccessibilityManager.delegate
                globalContext.single(
                    key = KeyTag(PaymentsAccessibilityDelegate::class.java),
                ) { _, _ -> paymentsAccessibilityDelegate }

                // Same pattern for the payment configuration, which comes from the transactions
                // manager's paymentSettings.
                val paymentConfigurationManager = readersManager.transactionsManager.paymentSettings
                globalContext.single(
                    key = KeyTag(PaymentConfigurationManager::class.java),
                ) { _, _ -> paymentConfigurationManager }

                // The update notification manager built above is registered under its own class
                // key.
                globalContext.single(
                    key = KeyTag(UpdateNotificationManager::class.java),
                ) { _, _ -> updateNotificationManager }
            }
        }

        /**
         * Only DirectPair is checked, by validating its URI. Every other action passes here,
         * including ones this feature has no screen for, and screen rejects those later.
         */
        override fun isActionValid(action: Action): Boolean {
            return when (action) {
                is DirectPair -> action.uri.isActionValid()
                else -> true
            }
        }

        /**
         * On a Torlatro terminal, Settings and DirectPair need no location or Bluetooth
         * prerequisites. Payment still needs location there and drops only the Bluetooth
         * permission. Refund needs elevated rather than granted auth, and actions not listed need
         * nothing.
         */
        override fun requirements(action: Action): List<Prerequisite> =
            when (action) {
                is Settings -> mutableListOf<Prerequisite>(
                    Granted(Scope.Payment)
                ).apply {
                    // Example: on a phone, Settings needs [Granted(Payment), location permission,
                    // location feature, Bluetooth permission], while on a terminal it needs only
                    // [Granted(Payment)].
                    if (!isTorlatroTerminal()) {
                        add(Permission.Location)
                        add(SystemFeature.Location)
                        add(Permission.Bluetooth)
                    }
                }

                is Payment -> mutableListOf(
                    SystemFeature.Network, Granted(Scope.Payment),
                    Permission.Location, SystemFeature.Location
                ).apply {
                    // On a phone, Payment ends up with five prerequisites; on a terminal it keeps
                    // the other four, including both location entries.
                    if (!isTorlatroTerminal()) add(Permission.Bluetooth)
                }

                is Refund -> listOf(
                    SystemFeature.Network, Elevated(Scope.Refund),
                    Permission.Location, SystemFeature.Location
                )

                is Transaction -> mutableListOf(SystemFeature.Network, Granted(Scope.Payment))

                is DirectPair -> mutableListOf(
                    SystemFeature.Network,
                    Granted(Scope.Payment)
                ).apply {
                    // DirectPair follows the Settings rule but also requires the network feature,
                    // so on a terminal it needs just network and Granted(Payment).
                    if (!isTorlatroTerminal()) {
                        add(Permission.Location)
                        add(SystemFeature.Location)
                        add(Permission.Bluetooth)
                    }
                }

                else -> emptyList()
            }

        /**
         * In dev mode only Settings has prerequisites; Payment, Refund and everything else need
         * none, not even network or authentication.
         */
        override fun devModeRequirements(action: Action): List<Prerequisite> =
            when (action) {
                is Settings -> mutableListOf<Prerequisite>(
                    Granted(Scope.Payment)
                ).apply {
                    if (!isTorlatroTerminal()) {
                        add(Permission.Location)
                        add(SystemFeature.Location)
                        add(Permission.Bluetooth)
                        // Off a terminal, dev-mode Settings also demands the Bluetooth system
                        // feature, which the normal Settings list does not include.
                        add(SystemFeature.Bluetooth)
                    }
                }

                is Payment -> emptyList()

                is Refund -> emptyList()

                else -> emptyList()
            }

        override fun screen(action: Action): Fragment {
            // Each call builds a new Fragment. Transaction and unknown actions reach the final
            // else and throw AssertionError, so Transaction must go through headless instead.
            return when (action) {
                is Settings -> if (isTorlatroTerminal()) TouchReaderInfoSettings()
                else CardReadersActivity()

                is TippingSettings -> when (action.readerModel) {
                    // V1 and V2 share one fragment and V3 has its own; both take the market URI
                    // and the refund-tip toggle, while the terminal fragment takes only the URI.
                    ReaderModel.DatecsV1,
                    ReaderModel.DatecsV2 -> TippingSettingsFragment.newInstance(
                        action.marketUri,
                        action.showRefundTipToggle
                    )

                    ReaderModel.DatecsV3 -> V3TippingSettingsFragment.newInstance(
                        action.marketUri,
                        action.showRefundTipToggle
                    )

                    // The Touch reader has tipping settings only when running on a Torlatro
                    // terminal.
                    ReaderModel.DatecsTouchV1 -> {
                        if (isTorlatroTerminal()) {
                            TerminalTippingSettingsFragment.newInstance(action.marketUri)
                        } else {
                            throw AssertionError("Invalid TippingSettings Action: $action")
                        }
                    }

                    else -> throw AssertionError("Invalid TippingSettings Action: $action")
                }

                is Payment -> CardPaymentActivity()

                is Refund -> RefundsActivity()

                is DirectPair -> action.uri.toAppLinkReaderPairData().let { pairData ->
                    pairData?.let { CardReadersActivity.newInstance(pairData) }
                        ?: CardReadersActivity()
                }

                else -> throw AssertionError("Action is not CardReaderAction: $action")
            }
        }

        /**
         * Settings picks its fragment the same way as screen; only Payment and Refund switch to
         * dev-mode activities, and TippingSettings, DirectPair and Transaction throw.
         */
        override fun devModeScreen(action: Action): Fragment =
            when (action) {
                is Settings -> if (isTorlatroTerminal()) TouchReaderInfoSettings()
                else CardReadersActivity()

                is Payment -> DevModeCardPaymentActivity()

                is Refund -> DevModeCardRefundActivity()

                else -> throw AssertionError("Action is not CardReaderAction: $action")
            }

        /**
         * Requires a ModuleStore specifically. Any other Register, or a store without a
         * NetworkModule, fails through error with IllegalStateException, leaving networkModule
         * unset.
         */
        override fun setup(register: Register) {
            val store = register as? ModuleStore ?: error("Register is not implemented correctly.")
            networkModule = store.fetch(NetworkModule::class.java) as? NetworkModule
                ?: error("No module found for: ${NetworkModule::class.java}")
        }

        /**
         * Transaction suspends until the refunds manager calls back, and every other action falls
         * back to the FeatureConf default. refundsManager here is the forwarding property, so a
         * Transaction before init throws instead of suspending.
         */
        override suspend fun headless(action: Action): TorlatroResult =
            when(action) {
                is Transaction -> suspendCancellableCoroutine {
                    // No cancellation handler is registered, so cancelling the caller does not
                    // stop this lookup; a later resume on the already cancelled continuation is
                    // ignored.
                    refundsManager.retrieveCardPayment(
                        action.referenceId,
                        retrieveTransactionCallbackBuilder(continuation = it)
                    )
                }
                else -> super<FeatureConf>.headless(action)
            }

        /**
         * Adapts the two-method callback to the continuation: a failure resumes with Failed
         * carrying the reason and a success with Completed carrying the payload. Both arrive as
         * normal return values, so a failed retrieval never throws into the caller.
         */
        private fun retrieveTransactionCallbackBuilder(
            continuation: CancellableContinuation<TorlatroResult>
        ): RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason> {
            return object : RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason> {
                override fun onFailure(reason: RetrieveCardPaymentFailureReason) {
                    continuation.resume(
                        RetrieveResult.Failed(reason)
                    )
                }

                override fun onSuccess(payload: CardPaymentPayload) {
                    continuation.resume(
                        RetrieveResult.Completed(payload)
                    )
                }
            }
        }

        /**
         * start and stop throw CardReaderFeatureNotInitializedException when initSdk has not run,
         * rather than doing nothing.
         */
        override fun start() {
            delegate?.start() ?: throw CardReaderFeatureNotInitializedException()
        }

        override fun stop() {
            delegate?.stop() ?: throw CardReaderFeatureNotInitializedException()
        }

        /**
         * Each property re-reads the delegate on every access, so the companion caches nothing
         * itself and every property throws the same exception before initialisation.
         */
        override val readersManagerState: State<ReadersManager.State>
            get() = delegate?.readersManagerState ?: throw CardReaderFeatureNotInitializedException()

        override val barcodeScannerManager: BarcodeScannerManager
            get() = delegate?.barcodeScannerManager ?: throw CardReaderFeatureNotInitializedException()

        override val paymentsAccessibilityManager: PaymentsAccessibilityManager
            get() = delegate?.paymentsAccessibilityManager ?: throw CardReaderFeatureNotInitializedException()

        override val pairingManager: PairingManager
            get() = delegate?.pairingManager ?: throw CardReaderFeatureNotInitializedException()

        override val transactionsManager: TransactionsManager
            get() = delegate?.transactionsManager ?: throw CardReaderFeatureNotInitializedException()

        override val refundsManager: RefundsManager
            get() = delegate?.refundsManager ?: throw CardReaderFeatureNotInitializedException()

        /**
         * Version name and code come from the delegate as well, so they too are unavailable until
         * init.
         */
        override val versionName: String
            get() = delegate?.versionName ?: throw CardReaderFeatureNotInitializedException()
        
        override val versionCode: Int
            get() = delegate?.versionCode ?: throw CardReaderFeatureNotInitializedException()

        override val bluetooth: Bluetooth
            get() = delegate?.bluetooth ?: throw CardReaderFeatureNotInitializedException()
    }
}
