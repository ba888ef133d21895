/*
 * Serves as the single entry point for an SDK that pairs and selects Bluetooth terminal devices,
 * runs capture and refund transaction requests, and uploads offline batches. Every operation
 * returns an RxJava Observable. The companion hands out the one Impl object, and create stores the
 * Params that every other dependency is built from. Inside Impl each collaborator is a lazy
 * property, so preferences, database DAOs, the Retrofit client with its authentication
 * interceptor, stores, repositories and device managers are assembled on first use. Public methods
 * mostly delegate to one repository or manager each.
 */
package com.obdatra.sdk.core

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import com.google.gson.Gson
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.NoOpLogger
import com.obdatra.sdk.core.internal.bluetooth.BluetoothDeviceAdapter
import com.obdatra.sdk.core.internal.bluetooth.DeviceAdapter
import com.obdatra.sdk.core.internal.database.HipsDatabase
import com.obdatra.sdk.core.internal.database.dao.OfflineBatchDao
import com.obdatra.sdk.core.internal.database.dao.ReversalTransactionsDao
import com.obdatra.sdk.core.internal.database.dao.TerminalSettingsDao
import com.obdatra.sdk.core.internal.model.CaptureResult
import com.obdatra.sdk.core.internal.model.OfflineBatchResult
import com.obdatra.sdk.core.internal.model.Params
import com.obdatra.sdk.core.internal.model.RefundResult
import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.core.internal.network.api.HipsApi
import com.obdatra.sdk.core.internal.network.interceptor.AuthenticationInterceptor
import com.obdatra.sdk.core.internal.repo.CaptureDataSource
import com.obdatra.sdk.core.internal.repo.CaptureRepository
import com.obdatra.sdk.core.internal.repo.HipsDataSource
import com.obdatra.sdk.core.internal.repo.HipsRepository
import com.obdatra.sdk.core.internal.repo.OfflineBatchDataSource
import com.obdatra.sdk.core.internal.repo.OfflineBatchRepository
import com.obdatra.sdk.core.internal.repo.RefundRepository
import com.obdatra.sdk.core.internal.repo.RefundDataSource
import com.obdatra.sdk.core.internal.result.DeviceStoreResult
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.terminal.device.DeviceManager
import com.obdatra.sdk.core.internal.terminal.device.DeviceMapper
import com.obdatra.sdk.core.internal.terminal.device.DeviceScanner
import com.obdatra.sdk.core.internal.terminal.device.DeviceStore
import com.obdatra.sdk.core.internal.terminal.device.Store
import com.obdatra.sdk.core.internal.terminal.device.TerminalTokenStore
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import kotlin.Unit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

interface HipsCore {

    companion object {
        /**
         * Impl's init block sets this the first time the Impl object is touched. Reading it before
         * create, or before any other access to Impl, throws UninitializedPropertyAccessException.
         * The internal setter keeps other modules from reassigning it.
         */
        lateinit var instance: HipsCore
            internal set

        /**
         * Call this before any other member, because every lazy dependency reads the params it
         * stores. A later call replaces params, but lazy values that were already built keep what
         * they derived from the earlier Params.
         */
        fun create(params: Params): HipsCore {
            return Impl.init(params)
        }
    }

    fun getBondedDevices(): Observable<List<TerminalDevice>>

    fun setDefaultDevice(terminalDevice: TerminalDevice): Observable<Unit>

    fun getDefaultDevice(): Observable<DeviceStoreResult>

    fun getDevice(deviceAddress: String): Observable<DeviceStoreResult>

    fun removeDevice(): Observable<DeviceStoreResult>

    fun capturePayment(captureRequest: HipsTransactionRequest.Capture): Observable<CaptureResult>

    fun refundPayment(refundRequest: HipsTransactionRequest.Refund): Observable<RefundResult>

    fun offlineBatchUpload(): Observable<OfflineBatchResult>

    /**
     * Every field below uses Kotlin's default synchronized lazy, so each dependency is built once
     * even on concurrent first access. Declaration order does not matter: deviceScanner refers to
     * deviceMapper, which is declared later.
     */
    object Impl : HipsCore {

        // Only the lazy initializers read this, and only when first needed. Triggering any of them
        // before init assigns it throws UninitializedPropertyAccessException.
        lateinit var params: Params

        private val appContext: Context by lazy { params.appContext }

        private val schedulerProvider: SchedulerProvider by lazy { createSchedulerProvider() }

        private val sharedPreferences: SharedPreferences by lazy { createSharedPreferences() }

        private val baseUrl: String by lazy { params.hipsConfig.getBaseUrl() }

        private val logger: Logger by lazy { createLogger() }

        // HipsRepository, DeviceStore, DeviceMapper and removeStoredDevice all receive this one
        // instance, so they share the same token state.
        private val terminalTokenStore: Store<TerminalTokenStore.Load> by lazy { createTerminalTokenStore() }

        private val gson: Gson by lazy { Gson() }

        // The same DeviceStore goes to the capture, refund and offline batch repositories,
        // DeviceMapper and DeviceManager. It is built from the Params-supplied preferences and the
        // shared token store.
        private val deviceStore: Store<DeviceStore.Load> by lazy {
            DeviceStore(
                sharedPreferences = sharedPreferences,
                terminalTokenStore = terminalTokenStore,
                logger = logger
            )
        }

        // The cast assumes the BLUETOOTH_SERVICE system service is a BluetoothManager. Because
        // this is lazy, the service is only looked up once device scanning is first used.
        private val deviceAdapter: DeviceAdapter by lazy {
            BluetoothDeviceAdapter(
                (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            )
        }

        // Every Retrofit request passes through authenticationInterceptor, the same instance that
        // the terminal token store is built with.
        private val okHttpClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .addInterceptor(authenticationInterceptor)
                .build()
        }

        // Retrofit rejects a base URL whose path does not end in a slash, so a bad config value
        // fails here, on first network use. The RxJava3 adapter lets HipsApi methods return Rx
        // types.
        private val retrofit: Retrofit by lazy {
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build()
        }

        // The terminal settings, offline batch and reversal DAOs below all come from this one
        // database.
        private val hipsDatabase: HipsDatabase by lazy { HipsDatabase.getInstance(appContext) }

        private val terminalSettingsDao: TerminalSettingsDao by lazy { hipsDatabase.terminalSettingsDao() }

        private val offlineBatchDao: OfflineBatchDao by lazy { hipsDatabase.offlineBatchDao() }

        private val reversalTransactionsDao: ReversalTransactionsDao by lazy {
            hipsDatabase.reversalTransactionsDao()
        }

        private val hipsApi: HipsApi by lazy { retrofit.create(HipsApi::class.java) }

        // Capture, refund, offline batch and DeviceMapper all share this single data source
        // wrapping the API and token store.
        private val hipsDataSource: HipsDataSource by lazy {
            HipsRepository(
                hipsApi = hipsApi,
                terminalTokenStore = terminalTokenStore
            )
        }

        private val captureDataSource: CaptureDataSource by lazy {
            CaptureRepository(
                hipsDataSource = hipsDataSource,
                terminalSettingsDao = terminalSettingsDao,
                deviceStore = deviceStore,
                appResources = appContext.resources,
                schedulerProvider = schedulerProvider,
                logger = logger
            )
        }

        private val refundDataSource: RefundDataSource by lazy {
            createRefundDataSource()
        }

        private val offlineBatchDataSource: OfflineBatchDataSource by lazy {
            createOfflineBatchDataSource()
        }

        private val deviceScanner: DeviceScanner by lazy {
            DeviceScanner(
                adapter = deviceAdapter,
                mapper = deviceMapper,
                schedulerProvider = schedulerProvider,
                logger = logger
            )
        }
        private val authenticationInterceptor: AuthenticationInterceptor by lazy {
            AuthenticationInterceptor(
                logger = logger,
                appContext = appContext
            )
        }
        // The first call to any device method builds this chain: DeviceManager, then
        // DeviceScanner, then DeviceMapper, then the store, data source and DAOs.
        private val deviceManager: DeviceManager by lazy {
            DeviceManager(
                deviceScanner = deviceScanner,
                deviceStore = deviceStore,
                schedulerProvider = schedulerProvider,
                logger = logger
            )
        }
        // externalStorageDir is the app-specific external Documents directory, passed as a string
        // path.
        private val deviceMapper: DeviceMapper by lazy {
            DeviceMapper(
                deviceStore = deviceStore,
                terminalTokenStore = terminalTokenStore,
                hipsDataSource = hipsDataSource,
                schedulerProvider = schedulerProvider,
                logger = logger,
                externalStorageDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString(),
                terminalSettingsDao = terminalSettingsDao,
                offlineBatchDao = offlineBatchDao,
                reversalTransactionsDao = reversalTransactionsDao,
                appContext = appContext
            )
        }

        // This runs once, when Impl.init first touches the object. As a result instance already
        // points here before init returns it.
        init {
            instance = this
        }

        // This only records params; no dependency is constructed here. They are built when a
        // public method is first called.
        fun init(params: Params): HipsCore {
            this.params = params
            return instance
        }

        // Only a DefaultDevice result leads to deletion through deviceManager, with the settings
        // DAO and token store. Any other result, including null, is answered with
        // DefaultDeviceNotFound. For example, a lookup yielding DefaultDeviceNotFound emits
        // DefaultDeviceNotFound again, and nothing is removed.
        private fun removeStoredDevice(result: DeviceStoreResult?): ObservableSource<DeviceStoreResult> {
            return when (result) {
                is DeviceStoreResult.DefaultDevice -> deviceManager.removeDevice(
                    terminalSettingsDao = terminalSettingsDao,
                    terminalTokenStore = terminalTokenStore,
                    defaultTerminal = result.defaultTerminal
                )
                else -> Observable.just(DeviceStoreResult.DefaultDeviceNotFound)
            }
        }

        override fun getBondedDevices(): Observable<List<TerminalDevice>> {
            return deviceManager.getBondedDevices()
        }

        override fun setDefaultDevice(terminalDevice: TerminalDevice): Observable<Unit> {
            return deviceManager.setDefaultDevice(terminalDevice)
        }

        override fun getDefaultDevice(): Observable<DeviceStoreResult> {
            return deviceManager.getDefaultDevice()
        }

        override fun getDevice(deviceAddress: String): Observable<DeviceStoreResult> {
            return deviceManager.getDevice(deviceAddress)
        }

        override fun removeDevice(): Observable<DeviceStoreResult> {
            // Because of switchMap, if getDefaultDevice emits again, the removal started for the
            // previous result is disposed and a new one runs for the latest result.
            return getDefaultDevice().switchMap { removeStoredDevice(it) }
        }

        override fun capturePayment(captureRequest: HipsTransactionRequest.Capture): Observable<CaptureResult> {
            return captureDataSource.startCaptureTransaction(captureRequest)
        }

        override fun refundPayment(refundRequest: HipsTransactionRequest.Refund): Observable<RefundResult> {
            return refundDataSource.startRefundTransaction(refundRequest)
        }

        override fun offlineBatchUpload(): Observable<OfflineBatchResult> {
            return offlineBatchDataSource.startOfflineBatchUpload()
        }

// The arguments are positional, so their order must match RefundRepository's constructor. Unlike
// capture, refund also receives offlineBatchDao.
private fun createRefundDataSource(): RefundDataSource {
    return RefundRepository(hipsDataSource, offlineBatchDao, terminalSettingsDao, deviceStore, appContext.resources, schedulerProvider, logger)
}

private fun createOfflineBatchDataSource(): OfflineBatchDataSource {
    // Positional arguments again; here resources come before the DAO, which differs from the
    // refund ordering.
    return OfflineBatchRepository(hipsDataSource, appContext.resources, offlineBatchDao, deviceStore, schedulerProvider, logger)
}

// Building the token store also forces authenticationInterceptor, and through it logger and
// appContext.
private fun createTerminalTokenStore(): Store<TerminalTokenStore.Load> {
    return TerminalTokenStore(authenticationInterceptor, sharedPreferences)
}

// The configured logger is used, or a NoOpLogger when getLogger returns null, so callers never
// need to null-check the logger.
private fun createLogger(): Logger {
    return params.hipsConfig.getLogger() ?: NoOpLogger()
}

// The preferences instance from Params is used as-is; Impl never opens its own.
private fun createSharedPreferences(): SharedPreferences {
    return params.sharedPreferences
}

// The scheduler provider from Params is used unchanged, so the host decides which threads every
// repository and device component subscribes and observes on.
private fun createSchedulerProvider(): SchedulerProvider {
    return params.schedulerProvider
}
    }
}
