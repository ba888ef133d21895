/*
 * Acts as the process-wide singleton that builds the SDK from a Configuration and runs its
 * lifecycle. The public configure picks a backend environment and device id. The private configure
 * then builds the auth, HTTP, user, analytics and device-data modules, registers them in the
 * shared ModuleStore and hands them to every configured feature. start and stop walk the store,
 * the periodic jobs and the features, and runningState stops repeated calls from doing work twice.
 * A start that comes before configuration is recorded as DELAYED and replayed at the end of
 * configure, while login, logout and refresh use whatever the chosen auth path set up.
 */
package com.torlatro.sdk

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.WorkManager

import com.zalsavel.android.auth.BackendEnvironment
import com.zalsavel.android.auth.Production
import com.zalsavel.android.auth.Test
import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.net.HttpClientImpl
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.analytics.Herd
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.DevMode
import com.torlatro.sdk.core.ModuleStore
import com.torlatro.sdk.core.TorlatroScope
import com.torlatro.sdk.core.auth.AuthAnalyticsReporter
import com.torlatro.sdk.core.auth.AuthModule
import com.torlatro.sdk.core.auth.AuthModuleImpl
import com.torlatro.sdk.core.auth.AuthProvider
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.AuthenticatorTrigger
import com.torlatro.sdk.core.auth.DefaultProviderAuthenticatorTrigger
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.auth.TokenProviderAuthenticatorTrigger
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.core.auth.TorlatroService
import com.torlatro.sdk.core.auth.TorlatroServicesImpl
import com.torlatro.sdk.core.auth.create
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.log.HealthMonitor
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.ManualAppEvents
import com.torlatro.sdk.core.log.debug
import com.torlatro.sdk.core.log.log
import com.torlatro.sdk.core.log.loggable
import com.torlatro.sdk.core.log.warn
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.network.NetworkModuleImpl
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.payment.MagnesModule
import com.torlatro.sdk.core.payment.MagnesModuleImpl
import com.torlatro.sdk.core.permission.Permission
import com.torlatro.sdk.core.permission.PermissionModule
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.core.user.UserModuleImpl
import com.torlatro.sdk.core.workers.pollRequest
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.interceptors.AuthInterceptor
import com.torlatro.sdk.interceptors.AuthInterceptor2
import com.torlatro.sdk.interceptors.AuthenticatorInterceptor
import com.torlatro.sdk.interceptors.UserAgentInterceptor
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Preferences
import com.torlatro.sdk.meta.Sessions
import com.torlatro.sdk.meta.create

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import lib.android.paypal.com.magnessdk.MagnesSDK
import lib.android.paypal.com.magnessdk.MagnesSettings

import okhttp3.OkHttpClient

internal object TorlatroSDKImpl: Loggable by loggable("SDK"), TorlatroSDK {
    const val versionCode = 22402
    override val versionName = "2.24.2"

    /**
     * Created when the object is first used; configure passes it to each feature's internalInit
     * and then seals it.
     */
    private val globalContext = TorlatroGlobalContext.initialize()
    /**
     * Filled once from config.features during configure; features returns this same map under a
     * read-only type, not a copy.
     */
    private val allFeatures = mutableMapOf<String, FeatureConf>()

    /**
     * Holds the modules under their TYPE keys; start and stop start and stop them as one, and
     * refresh looks modules up here.
     */
    internal val store = ModuleStore()

    /**
     * Starts true, and only configure changes it, so the value means nothing until configuration
     * has run.
     */
    private var _defaultAuth = true

    private var _analytics: Analytics? = null

    private var workManager: WorkManager? = null

    internal var configured = false

    /**
     * Starts as Initial and is passed to MerchantConfig.create on both auth paths; isLoggedIn
     * reads its current value.
     */
    private val _authState = MutableLiveData<User.AuthState>(User.AuthState.Initial)

    /**
     * Exposed as LiveData so callers can observe the state but cannot post to it.
     */
    override val authState: LiveData<User.AuthState>
        get() {
            return _authState
        }

    internal val analytics: Analytics?
        get() {
            return _analytics
        }

    /**
     * Set by configure on both auth paths; calling login or logout before configure throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var authenticator: AuthenticatorTrigger

    private var locationInfoController: LocationInfoController? = null

    /**
     * Moves from STOPPED to STARTED through start, or to DELAYED when start comes before
     * configuration, and back to STOPPED through stop.
     */
    private var runningState: SDKState = SDKState.STOPPED

    /**
     * The pending delayed stop, if there is one; start and stop cancel it so an older timer cannot
     * stop the SDK later.
     */
    private var stopJob: Job? = null

    /**
     * Set in init, which configure calls before building any client or module that reads it.
     */
    private lateinit var appInfo: AppInfo

    internal val features: Map<String, FeatureConf> get() = allFeatures

    /**
     * Runs first in configure, because the HTTP clients, analytics adapters and health monitor all
     * need appInfo.
     */
    private fun init(config: Configuration, deviceId: String) {
        DevMode.create(config.isDevMode)
        appInfo = AppInfo.create(config.context, deviceId)
        log("AppInfo is initialized")
        // Keeps an existing WorkManager, so init fetches the instance only once.
        workManager = workManager ?: WorkManager.getInstance(config.context).also {
            log("work manager initialized")
        }
    }

    /**
     * Sets up the global TorlatroAuth with the application context, not the caller's context, then
     * wraps its instance with the scope provider.
     */
    private fun setupAuth(
        env: BackendEnvironment,
        config: AuthConfig,
        context: Context
    ): AuthProvider {
        val configuration = TorlatroAuth.Configuration.builder()
            .setContext(context.applicationContext)
            .setAppName("payments-sdk")
            .setBackendEnvironment(env)
            .setRedirectUrl(config.redirectUrl)
            .setHttpClient(HttpClientImpl.BuilderImpl().build())
            .build()
        TorlatroAuth.init(configuration)
        return AuthProvider.create(TorlatroAuth.instance, config.scopeProvider)
    }

    /**
     * Starts the location controller on both paths. The periodic poll is queued only on the
     * token-provider path, and REPLACE swaps out any earlier work queued under the same unique
     * name.
     */
    private fun startCronJobs() {
        locationInfoController?.start()
        if (!_defaultAuth) {
            workManager?.enqueueUniquePeriodicWork(
                "uniqueNameForRequest",
                ExistingPeriodicWorkPolicy.REPLACE,
                pollRequest()
            )
        }
    }

    /**
     * Runs on both paths, cancelling by tag whether or not the poll work was ever queued.
     */
    private fun stopCronJobs() {
        locationInfoController?.stop()
        workManager?.cancelAllWorkByTag("torlatro.worker.poll")
    }

    /**
     * The same interceptor object serves as the OkHttp authenticator, which is called on auth
     * challenges, and as the first application interceptor; the user-agent interceptor runs after
     * it.
     */
    private fun httpClient(
        appInfo: AppInfo, interceptor: AuthenticatorInterceptor
    ): OkHttpClient {
        return OkHttpClient.Builder()
            .authenticator(interceptor)
            .addInterceptor(interceptor)
            .addInterceptor(UserAgentInterceptor(appInfo))
            .build()
    }

    private fun configure(
        config: Configuration,
        environment: BackendEnvironment,
        deviceId: String
    ) {
        // Also checked here because the public configure's own check only covers calls that go
        // through it.
        if (configured) {
            log("Warning, trying to configure SDK multiple times - ignoring.")
            return
        }
        init(config, deviceId)
        configured = true
        allFeatures.putAll(config.features)

        // Passed to NetworkModuleImpl on both auth paths.
        val manager = config.context.getSystemService(ConnectivityManager::class.java)

        // Each of these vals is assigned exactly once in each branch below, so Kotlin's
        // definite-assignment check covers both paths.
        val service: ServiceProvider
        val authState: AuthStateProvider

        val userModule: UserModuleImpl
        val merchantConfig: MerchantConfig

        val authProvider: AuthProvider?

        val networkModule: NetworkModule
        val authModule: AuthModuleImpl?

        with(config.authConfig.provider) {
            // There are two auth paths. DefaultAuthProvider goes through TorlatroAuth. Any other
            // provider goes through AuthModuleImpl and TorlatroServicesImpl. _defaultAuth records
            // which path was taken, and startCronJobs and the authenticator choice read it.
            if (this is DefaultAuthProvider) {
                // TorlatroAuth.init runs only when the provider has no authProvider of its own.
                // TorlatroAuth.instance is still read below in either case.
                val ap = this.authProvider
                    ?: setupAuth(environment, config.authConfig, config.context)
                // ap is never null, so the later branch builds a
                // DefaultProviderAuthenticatorTrigger from it.
                authProvider = ap

                service = ServiceProvider.create(TorlatroAuth.instance)
                merchantConfig = MerchantConfig.create(TorlatroAuth.instance, _authState)
                authState = AuthStateProvider.create(TorlatroAuth.instance)

                val interceptor = AuthInterceptor(ap, merchantConfig)
                val httpClient = httpClient(appInfo, interceptor)
                // On this path the network module gets its service provider from TorlatroAuth, not
                // from a TorlatroServicesImpl.
                networkModule = NetworkModuleImpl(httpClient, manager, service)
                _defaultAuth = true
                authModule = null
            } else {
                authProvider = null
                authModule = AuthModuleImpl(
                    config.context, environment.clientId,
                    this, config.authConfig.scopeProvider
                )
                // The auth module also serves as the AuthStateProvider that features receive.
                authState = authModule

                val interceptor = AuthInterceptor2(authModule)

                //build torlatro services
                val httpClient = httpClient(appInfo, interceptor)
                // Shares httpClient with the network module, so its calls pass through the same
                // auth and user-agent interceptors.
                val torlatroService = TorlatroServicesImpl(
                    environment, authModule.authFlow, httpClient
                )
                service = torlatroService
                networkModule = NetworkModuleImpl(httpClient, manager, torlatroService)

                //initialize merchantConfig
                merchantConfig = MerchantConfig.create(
                    authModule, networkModule, torlatroService, appInfo,
                    _authState
                )
                _defaultAuth = false
            }
        }

        // Built after either branch from the merchantConfig it chose; the analytics adapters below
        // read it.
        userModule = UserModuleImpl(merchantConfig, config.external)

        val magnesSettings = MagnesSettings.Builder(config.context).let {
            MagnesSettings(it)
        }
        // The shared MagnesSDK instance is set up before MagnesModuleImpl wraps that same
        // instance.
        MagnesSDK.getInstance().setUp(magnesSettings)
        val magnesModule = MagnesModuleImpl(MagnesSDK.getInstance(), config.context)

        val analyticsBuilder = Analytics.Builder(
            config.context,
            config.debug
        )
            .adapter(Herd.Adapter.create(userModule, appInfo))
            .adapter(Gdp.Adapter.create(userModule, appInfo))

        // A null external bundle or a missing key gives false and a one-hour interval; when the
        // flag is true the interval is 0 hours.
        if (config.external?.getBoolean("Instant dispatch GDP events", false) == true) {
            analyticsBuilder.interval(0L, TimeUnit.HOURS)
        } else {
            analyticsBuilder.interval(1L, TimeUnit.HOURS)
        }

        if (config.logging.allowWhileRoaming) {
            analyticsBuilder.allowRoaming()
        }

        // Assigned before any of the _analytics!! reads below, so they find it set.
        _analytics = analyticsBuilder.build()

        // Created here but only started later, by startCronJobs inside start.
        locationInfoController = LocationInfoController(config.context)

        val healthMonitor = HealthMonitor.create(
            config.context, networkModule, appInfo, config.debug
        )

        // Started straight away during configure, not deferred to start, and it reads the merchant
        // config's user state.
        ManualAppEvents.create(
            config.context,
            merchantConfig.userConfigState,
            healthMonitor
        ).start()

        val authAnalytics = AuthAnalyticsReporter.create(
            _analytics!!
        )

        // When _defaultAuth is false, authModule is never null; the null check lets Kotlin
        // smart-cast it.
        if (!_defaultAuth && authModule != null) {
            authenticator = TokenProviderAuthenticatorTrigger(authModule, authAnalytics)
            store.add(AuthModule.TYPE, authModule)
            // On this path service is a TorlatroServicesImpl, so the cast holds.
            store.add(
                TorlatroService.TYPE,
                service as TorlatroService
            )
            // Runs after both modules are in the store, and uses the same client the network
            // module holds.
            authModule.initialRefreshers(networkModule.client, service)
        } else if (authProvider != null) {
            authenticator =
                DefaultProviderAuthenticatorTrigger(
                    authProvider,
                    EventsLoop.background,
                    authAnalytics
                )
        }

        // These modules are registered on both paths; PermissionModule gets both auth objects, and
        // one of them is always null.
        store.add(UserModule.TYPE, userModule)
        store.add(NetworkModule.TYPE, networkModule)
        store.add(MerchantConfig.TYPE, merchantConfig)
        store.add(
            Permission.TYPE,
            PermissionModule(config.context, authModule, authProvider, userModule, networkModule)
        )
        store.add(MagnesModule.TYPE, magnesModule)

        log("Initiating features")
        // Each feature gets setup(store) before internalInit, so it can look up modules from the
        // store during its own setup.
        for ((_, feature) in allFeatures) {
            feature.setup(store)
            feature.internalInit(
                config.context, service, merchantConfig,
                authState,
                locationInfoController!!,
                _analytics!!,
                appInfo,
                config.debug,
                analyticsWhileRoaming = config.logging.allowWhileRoaming,
                external = config.external,
                globalContext = globalContext
            )
        }

        val sdkReporter =
            TorlatroSDkReporter.create(_analytics!!)
        sdkReporter.reportConfiguredFeatures(config)
        // Sealed only after every feature has received the global context.
        globalContext.seal()

        // Replays a start that came before configuration, so the caller does not have to call
        // start again.
        if (runningState == SDKState.DELAYED) {
            start()
        }
    }

    /**
     * Synchronized on the object so two threads cannot build modules at the same time. With no
     * explicit environment, debug true gives Test(clientId) and false gives Production(clientId).
     */
    @Synchronized
    internal fun configure(config: Configuration) {
        if (configured) {
            log("Warning, trying to configure SDK multiple times - ignoring.")
            return
        }
        val env = config.environment
            ?: when (config.debug) {
                true -> Test(config.authConfig.clientId)
                false -> Production(config.authConfig.clientId)
            }
        // With no deviceId given, the session id kept in the named preferences store is used
        // instead.
        val id = config.deviceId ?: let {
            Sessions(Preferences(config.context, "zalsavel-presistance")).sessionId
        }
        configure(config, env, id)
    }

    override fun isLoggedIn(): Boolean {
        // Returns false before configuration, so a login state cannot be reported before the auth
        // modules exist.
        return if (configured) _authState.value is User.AuthState.LoggedIn else false
    }

    override fun login(activity: Activity, toolbarColor: Int?) {
        // The result is only logged at debug level; callers learn about changes through authState.
        authenticator.login(activity, toolbarColor) { result ->
            debug("Login result is -> $result")
        }
    }

    override fun logout(onResult: ((Result<Boolean>) -> Unit)?) {
        authenticator.logout(onResult = onResult)
    }

    override fun login(token: String) {
        authenticator.login(token) { result ->
            debug("Login result is -> $result")
        }
    }

    /**
     * Cancels a pending delayed stop before the STARTED check, so calling start during the delay
     * keeps a running SDK up. The order is modules, then cron jobs, then features.
     */
    override fun start() {
        stopJob?.cancel()
        stopJob = null
        if (runningState == SDKState.STARTED) {
            return
        }
        if (!configured) {
            // The request is remembered, and the private configure calls start once it finishes.
            runningState = SDKState.DELAYED
            return
        }
        log("Starting SDK")

        debug("Starting Modules")
        store.start()

        debug("Starting Cron Jobs")
        startCronJobs()

        debug("Starting Features")
        allFeatures.forEach {
            it.value.start()
        }

        runningState = SDKState.STARTED
    }

    /**
     * Stops features first, then modules, then cron jobs, which is the reverse of start for
     * features and modules. A STOPPED SDK returns early.
     */
    override fun stop() {
        if (runningState == SDKState.STOPPED) {
            return
        }
        log("Stopping SDK")
        stopJob?.cancel()
        stopJob = null

        debug("Stopping features")
        allFeatures.forEach {
            it.value.stop()
        }

        debug("Stopping Modules")
        store.stop()

        debug("Stopping Cron Jobs")
        stopCronJobs()

        runningState = SDKState.STOPPED
    }

    /**
     * Replaces any earlier pending stop and runs stop on Main after the delay. For example,
     * stop(5000) followed by start 2000 ms later cancels the job, and the SDK stays started.
     */
    internal fun stop(delayInMillis: Long) {
        stopJob?.cancel()
        stopJob = TorlatroScope.sdk.launch(Dispatchers.Main) {
            delay(delayInMillis)
            stop()
        }
    }

    /**
     * Needs TorlatroService and AuthModule in the store, and those exist only on the token-provider
     * path. On the default path this throws, and the error is caught and logged. Cancellation is
     * rethrown; all other failures are logged with warn and never rethrown.
     */
    internal suspend fun refresh() {
        try {
            val torlatroService =
                store.fetch(TorlatroService::class.java) as? TorlatroService
                    ?: throw IllegalStateException("No module found for: ${TorlatroService::class.java}")
            val authModule =
                store.fetch(AuthModule::class.java) as? AuthModule
                    ?: throw IllegalStateException("No module found for: ${AuthModule::class.java}")
            val networkModule =
                store.fetch(NetworkModule::class.java) as? NetworkModule
                    ?: throw IllegalStateException("No module found for: ${NetworkModule::class.java}")

            // Runs on the IO dispatcher and refreshes the service first, then the auth module. The
            // services are refreshed again only when the auth refresh gives a status of zero or
            // more; a status of -1 skips that step.
            withContext(Dispatchers.IO) {
                torlatroService.refresh(networkModule.client)
                authModule.refresh(networkModule.client, torlatroService).map { status ->
                    debug("Auth-refresh -> $status")
                    if (status >= 0) {
                        torlatroService.refreshServices(networkModule.client)
                    }
                }
            }
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            warn("Error trying to refresh...", t)
        }
    }
}
