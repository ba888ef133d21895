/*
 * Wraps one Bluetooth terminal as a TerminalDevice by routing each operation to a dedicated Rx
 * flow object for activation, parameter updates, key injection, pre-check, configuration, payment
 * and loyalty mag-swipe reads. The init block builds every flow once from the same device,
 * miuraManager, scheduler provider, logger and app resources, so they all drive the terminal
 * through one manager reference. Capability reads such as battery, clock and software info skip
 * the flows and query RxMiuraCapabilities directly. The only state kept here is the connector used
 * for connection checks and disconnects, and an in-memory currency list filled lazily from an app
 * asset.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdatra.sdk.android.terminal.miura.api.executor.MiuraManager
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.bluetooth.Device
import com.obdatra.sdk.core.internal.database.dao.OfflineBatchDao
import com.obdatra.sdk.core.internal.database.dao.ReversalTransactionsDao
import com.obdatra.sdk.core.internal.database.dao.TerminalSettingsDao
import com.obdatra.sdk.core.internal.ext.toPath
import com.obdatra.sdk.core.internal.model.ActivationBundle
import com.obdatra.sdk.core.internal.model.ConfigResult
import com.obdatra.sdk.core.internal.model.Currency
import com.obdatra.sdk.core.internal.model.ParamUpdateBundle
import com.obdatra.sdk.core.internal.model.PreCheckBundle
import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.core.internal.model.TerminalSettings
import com.obdatra.sdk.core.internal.repo.HipsDataSource
import com.obdatra.sdk.core.internal.result.ActivationResult
import com.obdatra.sdk.core.internal.result.BatteryData
import com.obdatra.sdk.core.internal.result.CheckParamResult
import com.obdatra.sdk.core.internal.result.ConnectionResult
import com.obdatra.sdk.core.internal.result.InjectKeyResult
import com.obdatra.sdk.core.internal.result.LoyaltyCardReadResult
import com.obdatra.sdk.core.internal.result.P2PEStatus
import com.obdatra.sdk.core.internal.result.PEDConfig
import com.obdatra.sdk.core.internal.result.PaymentResult
import com.obdatra.sdk.core.internal.result.PreCheckResult
import com.obdatra.sdk.core.internal.result.SoftwareInfo
import com.obdatra.sdk.core.internal.result.SystemClock
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.terminal.device.DeviceStore
import com.obdatra.sdk.core.internal.terminal.device.Store
import com.obdatra.sdk.core.internal.terminal.device.TerminalTokenStore
import com.obdatra.sdk.core.internal.terminal.types.miura.activation.RxMiuraActivation
import com.obdatra.sdk.core.internal.terminal.types.miura.capabilities.MiuraTerminalInfoLoader
import com.obdatra.sdk.core.internal.terminal.types.miura.capabilities.MiuraTerminalSettingsLoader
import com.obdatra.sdk.core.internal.terminal.types.miura.capabilities.RxMiuraCapabilities
import com.obdatra.sdk.core.internal.terminal.types.miura.magswipe.RxMiuraMagSwipeFlow
import com.obdatra.sdk.core.internal.terminal.types.miura.paramupdate.RxMiuraParamUpdates
import com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps.RxMiuraPaymentFlow
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.RxConnector
import com.obdatra.sdk.hips.common.model.HipsLoyaltyCardReadRequest
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

/**
 * Only device, deviceStore and appContext are stored as fields; every other constructor argument
 * is handed to the connector or the flow objects during construction and is reachable only through
 * them.
 */
class MiuraTerminalDevice(
    val device: Device,
    logger: Logger,
    hipsDataSource: HipsDataSource,
    private val deviceStore: Store<DeviceStore.Load>,
    terminalTokenStore: Store<TerminalTokenStore.Load>,
    schedulerProvider: SchedulerProvider,
    externalStorageDir: String,
    terminalSettingsDao: TerminalSettingsDao,
    offlineBatchDao: OfflineBatchDao,
    reversalTransactionsDao: ReversalTransactionsDao,
    private val appContext: Context,
) : TerminalDevice {
    /**
     * One manager reference is shared by the connector, every flow and each capability read, so
     * all terminal commands from this device go through the same object.
     */
    private val miuraManager: MiuraManager = MiuraManager.getInstance()
    /**
     * In this class the connector is used only by isConnected and disconnect.
     */
    private val connector: RxConnector<ConnectionResult> = RxConnector(device, miuraManager, appContext.resources, logger)
    /**
     * Empty until the first subscription to currencies fills it from the asset file, and never
     * cleared afterwards, so later subscribers get the same parsed list.
     */
    private var currencyCache: ArrayList<Currency> = arrayListOf()
    private val activationFlow: RxMiuraActivation
    private val paramUpdateFlow: RxMiuraParamUpdates
    private val injectKeyFlow: RxMiuraInjectKey
    private val paymentFlow: RxMiuraPaymentFlow
    private val preCheckFlow: RxMiuraPreCheck
    private val terminalConfigFlow: RxMiuraTerminalConfig
    private val magSwipeFlow: RxMiuraMagSwipeFlow

    init {
        // This is the per-device storage folder, used by the parameter-update and key-injection
        // flows. With externalStorageDir "/data" it becomes "/data/" followed by the address as
        // converted by toPath.
        val deviceDir = externalStorageDir + "/" + device.address.toPath()
        // The activation and pre-check flows receive the bare converted address, without the
        // storage prefix, as deviceAddressPath.
        val path = device.address.toPath()

        activationFlow = RxMiuraActivation(
            device = device,
            miuraManager = miuraManager,
            hipsDataSource = hipsDataSource,
            schedulerProvider = schedulerProvider,
            appResources = appContext.resources,
            logger = logger,
            terminalTokenStore = terminalTokenStore,
            deviceAddressPath = path,
        )

        paramUpdateFlow = RxMiuraParamUpdates(
            device = device,
            miuraManager = miuraManager,
            hipsDataSource = hipsDataSource,
            terminalSettingsDao = terminalSettingsDao,
            schedulerProvider = schedulerProvider,
            appResources = appContext.resources,
            logger = logger,
            storagePath = deviceDir,
        )

        injectKeyFlow = RxMiuraInjectKey(
            device = device,
            miuraManager = miuraManager,
            hipsLoyaltyDataSource = hipsDataSource,
            schedulerProvider = schedulerProvider,
            resources = appContext.resources,
            terminalSettingsDao = terminalSettingsDao,
            logger = logger,
            deviceDir = deviceDir,
        )

        paymentFlow = RxMiuraPaymentFlow(
                device = device,
                miuraManager = miuraManager,
                hipsLoyaltyDataSource = hipsDataSource,
                offlineBatchDao = offlineBatchDao,
                reversalTransactionsDao = reversalTransactionsDao,
                schedulerProvider = schedulerProvider,
                logger = logger,
                resources = appContext.resources,
        )

        // Pre-check and terminal config receive this device itself instead of its parts. Each one
        // also gets its own new info loader and settings loader rather than a shared instance.
        preCheckFlow = RxMiuraPreCheck(
            miuraTerminalDevice = this,
            miuraManager = miuraManager,
            terminalInfoLoader = MiuraTerminalInfoLoader(appContext.resources, logger),
            terminalSettingsLoader = MiuraTerminalSettingsLoader(this, terminalSettingsDao, hipsDataSource, appContext.resources, logger),
            deviceInterface = InterfaceType.MPI,
            tokenStore = terminalTokenStore,
            deviceAddressPath = path,
            schedulerProvider = schedulerProvider,
            offlineBatchDao = offlineBatchDao,
            reversalTransactionsDao = reversalTransactionsDao,
            dataSource = hipsDataSource,
            resources = appContext.resources,
            logger = logger,
        )

        terminalConfigFlow = RxMiuraTerminalConfig(
            miuraTerminalDevice = this,
            terminalInfoLoader = MiuraTerminalInfoLoader(appContext.resources, logger),
            terminalSettingsLoader = MiuraTerminalSettingsLoader(this, terminalSettingsDao, hipsDataSource, appContext.resources, logger),
            miuraManager = miuraManager,
            deviceInterface = InterfaceType.MPI,
            schedulerProvider = schedulerProvider,
            resources = appContext.resources,
            logger = logger,
        )

        // The mag-swipe flow receives no data source, DAO or storage path; it only has the device,
        // the manager, the scheduler, the logger and resources.
        magSwipeFlow = RxMiuraMagSwipeFlow(
            device = device,
            miuraManager = miuraManager,
            schedulerProvider = schedulerProvider,
            logger = logger,
            appResources = appContext.resources,
        )
    }

    /**
     * Each read of this property, like the other capability properties, returns a fresh Observable
     * from RxMiuraCapabilities; nothing is cached on this object.
     */
    override val pEDConfig: Observable<PEDConfig> get() {
        return RxMiuraCapabilities.getPEDConfig(instance = miuraManager)
    }

    override val softwareInfo: Observable<SoftwareInfo>
        get() = RxMiuraCapabilities.getSoftwareInfo(instance = miuraManager)

    override val systemClock: Observable<SystemClock>
        get() = RxMiuraCapabilities.getSystemClock(instance = miuraManager)

    /**
     * True only when the address saved in deviceStore equals this device's address; the store is
     * reloaded on every read.
     */
    override val isDefault: Boolean
        get() = deviceStore.load().storedDeviceAddress == address

    /**
     * Both arguments are forwarded unchanged; a null cashierToken is passed through as is.
     */
    override fun getTerminalConfig(forceParamUpdateCheck: Boolean, cashierToken: String?): Observable<ConfigResult> {
        return terminalConfigFlow.startGetConfig(forceParamUpdateCheck, cashierToken)
    }

    override val p2PEStatus: Observable<P2PEStatus> get() {
        return RxMiuraCapabilities.getP2PEStatus(instance = miuraManager)
    }

    override val isConnected: Boolean
        get() = connector.isConnected()

    /**
     * Observable.create defers the asset read until subscription, so reading this property
     * performs no I/O. Each subscriber then receives one list followed by completion.
     */
    override val currencies: Observable<List<Currency>>
        get() = Observable.create { emitter ->
            loadCurrencies(this, emitter)
        }

    override val name: String
        get() = device.name

    override val address: String
        get() = device.address

    override val batteryLevel: Observable<BatteryData>
        get() = RxMiuraCapabilities.getBattery(instance = miuraManager)

    override fun startActivationFlow(activationBundle: ActivationBundle): Observable<ActivationResult> {
        return activationFlow.startActivation(activationBundle)
    }

    override fun startSoftwareUpdateFlow(paramUpdateBundle: ParamUpdateBundle): Observable<CheckParamResult> {
        return paramUpdateFlow.startParamUpdate(paramUpdateBundle)
    }

    override fun startInjectKeyFlow(forcedInjection: Boolean): Observable<InjectKeyResult> {
        return injectKeyFlow.startInjectKey(forcedInjection)
    }

    override fun startPreCheck(preCheckBundle: PreCheckBundle): Observable<PreCheckResult> {
        return preCheckFlow.startPreCheck(preCheckBundle)
    }

    /**
     * Nothing happens until subscription; the connector then runs the disconnect and pushes its
     * results into this emitter.
     */
    override fun disconnect(): Observable<ConnectionResult> {
        return Observable.create { emitter ->
            disconnectWith(this, emitter)
        }
    }

    override fun startLoyaltyCardRead(hipsLoyaltyCardReadRequest: HipsLoyaltyCardReadRequest.MagSwipe): Observable<LoyaltyCardReadResult> {
        return magSwipeFlow.startMagSwipe(hipsLoyaltyCardReadRequestMagSwipe = hipsLoyaltyCardReadRequest)
    }

    override fun finishLoyaltyCardRead(isPaymentInProgress: Boolean): Observable<LoyaltyCardReadResult> {
        return magSwipeFlow.finishSession(isPaymentInProgress)
    }

    override fun startPaymentFlow(
        hipsPaymentRequest: HipsTransactionRequest.Payment,
        currency: Currency,
        terminalSettings: TerminalSettings,
    ): Observable<PaymentResult> {
        return paymentFlow.startPayment(
                hipsPaymentRequest = hipsPaymentRequest,
                currency = currency,
                terminalSettings = terminalSettings
        )
    }

    /**
     * isPaymentInProgress is passed on as shouldAbort, so true here tells the payment flow to
     * abort.
     */
    override fun finishPaymentSession(isPaymentInProgress: Boolean): Observable<PaymentResult> {
        return paymentFlow.finishPaymentSession(shouldAbort = isPaymentInProgress)
    }

    /**
     * These helpers are kept in a private companion and take the device explicitly, so they reach
     * its private fields through the terminal parameter rather than through this.
     */
    private companion object {
        // Reads the bundled currency list once and serves it from the cache afterwards.
        fun loadCurrencies(
            terminal: MiuraTerminalDevice,
            emitter: ObservableEmitter<List<Currency>>,
        ) {
            // Only an empty cache triggers a read. If the asset parses to an empty list, the cache
            // stays empty and the file is read again on the next subscription. An exception from
            // opening or parsing the asset is thrown inside Observable.create, which RxJava
            // delivers to the subscriber as onError.
            if (terminal.currencyCache.isEmpty()) {
                // TypeToken keeps the generic List<Currency> type that erasure would otherwise
                // lose, so Gson builds Currency objects rather than raw maps.
                val listType = object : TypeToken<List<Currency>>() {}.type
                val jsonStr = terminal.appContext.resources.assets.open("currency_iso.json").bufferedReader().use { it.readText() }
                terminal.currencyCache.addAll(Gson().fromJson(jsonStr, listType))
            }
            // Emits a copy, so subscribers cannot reach the cache through the list they receive.
            emitter.onNext(terminal.currencyCache.toList())
            emitter.onComplete()
        }

        fun disconnectWith(terminal: MiuraTerminalDevice, emitter: ObservableEmitter<ConnectionResult>) {
            // The connector gets 1000 ms for the disconnect, and each result it reports is
            // forwarded to the subscriber via onNext. Completion and errors are not sent here;
            // they are left to the connector, which also receives the emitter.
            terminal.connector.disconnect(disconnectionTimeout = 1_000L, emitter = emitter) {
                emitter.onNext(it)
            }
        }
    }
}
