/*
 * Connects the Venmo QR-code payment feature to the SDK. `setup` takes the user and network
 * modules from the register. `internalInit` builds a dedicated HTTP client and then registers
 * Venmo-keyed factories for activation, transaction, storage and analytics objects in the global
 * context. The companion then maps each `VenmoQrcAction` to its prerequisites, a UI fragment, a
 * dev-mode fragment or a headless payment lookup. `setup` must run before `internalInit`, because
 * `internalInit` reads `networkModule` and the registered factories read `userModule`. The
 * file-level `delegate` acts as a flag so the registrations happen only once.
 */
package com.torlatro.sdk.feature.qrc.venmo

import android.content.Context

import androidx.fragment.app.Fragment

import com.torlatro.android.entities.PaymentType
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.ModuleStore
import com.torlatro.sdk.core.Register
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.loggable
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.payment.PaymentTypeValidator
import com.torlatro.sdk.core.payment.create
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.qrc.HttpClientFeature
import com.torlatro.sdk.feature.qrc.Qrc
import com.torlatro.sdk.feature.qrc.activation.QrcActivationModule
import com.torlatro.sdk.feature.qrc.analytics.ActivationAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.HerdAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.PaymentInfoAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.RefundAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsAdapter
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.create
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.network.QrcRetrievePaymentResult
import com.torlatro.sdk.feature.qrc.refund.RefundModule
import com.torlatro.sdk.feature.qrc.storage.ActivationStorage
import com.torlatro.sdk.feature.qrc.storage.PaymentStorage
import com.torlatro.sdk.feature.qrc.storage.create
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInfoInternal
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionModule
import com.torlatro.sdk.feature.qrc.transaction.create
import com.torlatro.sdk.feature.qrc.ui.payment.toQrcPaymentPayload
import com.torlatro.sdk.feature.qrc.venmo.activation.VenmoQrcInfoProvider
import com.torlatro.sdk.feature.qrc.venmo.activation.create
import com.torlatro.sdk.feature.qrc.venmo.devmode.payment.DevModeVenmoQrcPaymentContainer
import com.torlatro.sdk.feature.qrc.venmo.devmode.refund.DevModeVenmoQrcRefundContainer
import com.torlatro.sdk.feature.qrc.venmo.refund.toVenmoQrcRetrieveFailureReason
import com.torlatro.sdk.feature.qrc.venmo.ui.VenmoQrcRetrieveResult
import com.torlatro.sdk.feature.qrc.venmo.ui.activation.VenmoQrcActivationContainer
import com.torlatro.sdk.feature.qrc.venmo.ui.payment.VenmoQrcPaymentContainer
import com.torlatro.sdk.feature.qrc.venmo.ui.refund.VenmoQrcRefundContainer
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.DevModeFeature
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.interceptors.UserServiceInterceptor
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.ui.TorlatroResult

import java.util.UUID

import okhttp3.OkHttpClient

/** @suppress */
interface VenmoQrcFeature {

    /**
     * The companion object is the feature's single implementation of all these interfaces, and its
     * logging is delegated to a loggable tagged with the feature name.
     */
    companion object Configuration : VenmoQrcFeature, FeatureConf, HttpClientFeature, DevModeFeature, Loggable by loggable("VenmoQrcFeature") {
        /**
         * These lateinit fields throw `UninitializedPropertyAccessException` if read before
         * `setup` or `internalInit` has assigned them.
         */
        private lateinit var userModule: UserModule
        private lateinit var networkModule: NetworkModule
        private lateinit var qrcHttpClient: OkHttpClient

        override val ID: String = "VenmoQRC"
        /**
         * The getter reads `qrcHttpClient` on every access, so it throws until `internalInit` has
         * run.
         */
        override val httpClient: OkHttpClient get() = qrcHttpClient

        override fun setup(register: Register) {
            // Each lookup uses a safe cast plus `error`, so a wrong register type or a missing
            // module fails at once with `IllegalStateException` instead of failing later.
            val moduleStore = register as? ModuleStore ?: error("Register is not implemented correctly.")
            val userModule = moduleStore.fetch(UserModule::class.java) as? UserModule ?: error("No module found for: ${UserModule::class.java}")
            // The `this@Configuration` qualifier is needed because the local `val` shadows the
            // field of the same name.
            this@Configuration.userModule = userModule
            val networkModule = moduleStore.fetch(NetworkModule::class.java) as? NetworkModule ?: error("No module found for: ${NetworkModule::class.java}")
            this@Configuration.networkModule = networkModule
        }

        /**
         * Both lifecycle hooks are empty, since all wiring happens in `setup` and `internalInit`.
         */
        override fun start() {}

        override fun stop() {}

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
            globalContext: TorlatroGlobalContext.Initializer,
        ) {
            // Every call replaces `qrcHttpClient`. The registered factories and
            // `transactionFactory` read the field when they run, not when they are registered, so
            // objects created afterwards use the newest client.
            qrcHttpClient = networkModule.builder.addInterceptor(
                UserServiceInterceptor(serviceProvider),
            ).build()
            // Of the many parameters, only these are forwarded. The service provider is used just
            // for the interceptor above.
            init(context, locationInfo, analytics, appInfo, globalContext)
        }

        private fun init(
            context: Context,
            locationInfo: LocationInfoController,
            analytics: Analytics,
            appInfo: AppInfo,
            globalContext: TorlatroGlobalContext.Initializer,
        ) = synchronized(this) {
            if (delegate == null) {
                val eventLoop = EventsLoop.VenmoQrc
                val log = Log.VenmoQrc
                val paymentType = QrcPaymentType.Venmo
                val paymentTypeName = paymentType.toString()
                // This storage name is the same literal as `PREFERENCES_NAME`, which
                // `activationStorage` also uses.
                val storage = ActivationStorage.create(context, "zalsavel-venmo-qrc-sdk")
                // A new validator and analytics adapter are built for each transaction. The
                // transaction reporter is keyed by `info.id`, so analytics events stay tied to
                // that transaction.
                val transactionFactory: (QrcTransactionInfoInternal) -> QrcTransactionInternal = { info ->
                    val validator = PaymentTypeValidator.create(PaymentType.VENMO, userModule)
                    QrcTransactionInternal.create(
                        paymentType,
                        info,
                        validator,
                        qrcHttpClient,
                        locationInfo,
                        TransactionAnalyticsAdapter.create(
                            TransactionAnalyticsReporter.create(info.id, paymentType, appInfo, analytics),
                            HerdAnalyticsReporter.create(paymentType, analytics),
                        ),
                        eventLoop,
                        log,
                    )
                }
                val venmoQrcInfoProvider = VenmoQrcInfoProvider.create(context)
                val storedPaymentStorage = PaymentStorage.create(paymentType, context, userModule)
                // Every entry is keyed by class plus the Venmo payment-type name.
                globalContext.single(KeyTag(VenmoQrcInfoProvider::class.java, paymentTypeName)) { _, _ -> venmoQrcInfoProvider }
                globalContext.factory(KeyTag(PaymentStorage::class.java, paymentTypeName)) { _, _ -> storedPaymentStorage }
                // Each analytics reporter factory expects the caller to pass a `UUID` as the first
                // parameter, read with `elementAt<UUID>(0)`.
                globalContext.factory(KeyTag(TransactionAnalyticsReporter::class.java, paymentTypeName)) { _, parameters -> TransactionAnalyticsReporter.create(parameters.elementAt<UUID>(0), paymentType, appInfo, analytics) }
                globalContext.factory(KeyTag(ActivationAnalyticsReporter::class.java, paymentTypeName)) { _, parameters -> ActivationAnalyticsReporter.create(parameters.elementAt<UUID>(0), paymentType, appInfo, analytics) }
                globalContext.factory(KeyTag(PaymentInfoAnalyticsReporter::class.java, paymentTypeName)) { _, parameters -> PaymentInfoAnalyticsReporter.create(parameters.elementAt<UUID>(0), paymentType, appInfo, analytics) }
                globalContext.factory(KeyTag(RefundAnalyticsReporter::class.java, paymentTypeName)) { _, parameters -> RefundAnalyticsReporter.create(parameters.elementAt<UUID>(0), paymentType, appInfo, analytics) }
                // The activation and transaction modules are built anew on each resolution, but
                // they reuse the shared storage, client and factory.
                globalContext.factory(KeyTag(QrcActivationModule::class.java, paymentTypeName)) { _, _ -> QrcActivationModule(paymentType, userModule.userInfo, storage, qrcHttpClient, locationInfo) }
                globalContext.factory(KeyTag(QrcTransactionModule::class.java, paymentTypeName)) { _, _ -> QrcTransactionModule(userModule, qrcHttpClient, transactionFactory) }
                // `delegate` is assigned last, inside the lock, so the null check sees it only
                // after every registration is in place.
                delegate = VenmoQrcFeatureDelegate()
            }
        }

        /**
         * Branch order matters, because the two specific subtypes are tested before the general
         * `VenmoQrcAction` branch. For example, `Refund` needs elevated `Refund` scope plus
         * location, `Transaction` needs no location, and `Payment` or `Activation` falls through
         * to the third list.
         */
        override fun requirements(action: Action): List<Prerequisite> = when (action) {
            is VenmoQrcAction.Refund -> listOf(
                Prerequisite.SystemFeature.Network,
                Prerequisite.Authentication.Elevated(Scope.Refund),
                Prerequisite.Permission.Location,
                Prerequisite.SystemFeature.Location,
            )

            is VenmoQrcAction.Transaction -> listOf(
                Prerequisite.SystemFeature.Network,
                Prerequisite.Authentication.Granted(Scope.Payment),
            )

            is VenmoQrcAction -> listOf(
                Prerequisite.SystemFeature.Network,
                Prerequisite.Authentication.Granted(Scope.Payment),
                Prerequisite.Permission.Location,
                Prerequisite.SystemFeature.Location,
            )

            else -> throw IllegalArgumentException("$ID feature can't handle action: $action")
        }

        /**
         * `Transaction` has no screen, so asking for one throws `IllegalArgumentException`. It is
         * served only through `headless`.
         */
        override fun screen(action: Action): Fragment = when (action) {
            is VenmoQrcAction.Payment -> VenmoQrcPaymentContainer()
            is VenmoQrcAction.Refund -> VenmoQrcRefundContainer()
            is VenmoQrcAction.Activation -> VenmoQrcActivationContainer()
            else -> throw IllegalArgumentException("$ID feature can't handle action: $action")
        }

        /**
         * Only `Transaction` is handled here. A new `RefundModule` looks up the payment by
         * `referenceId`. `Completed` becomes a payload carrying that same `referenceId`, `Failed`
         * maps its reason, and a null result falls back to the interface default.
         */
        override suspend fun headless(action: Action): TorlatroResult = when (action) {
            is VenmoQrcAction.Transaction -> {
                val refundModule = RefundModule(qrcHttpClient, QrcPaymentType.Venmo)
                when (val result = refundModule.retrievePayment(action.referenceId)) {
                    is QrcRetrievePaymentResult.Completed -> VenmoQrcRetrieveResult.Completed(
                        result.payment.toQrcPaymentPayload(action.referenceId),
                    )

                    is QrcRetrievePaymentResult.Failed -> VenmoQrcRetrieveResult.Failed(
                        result.reason.toVenmoQrcRetrieveFailureReason(),
                    )

                    // A null lookup result is treated like any unhandled action.
                    null -> super.headless(action)
                }
            }

            else -> super.headless(action)
        }

        /**
         * Dev mode swaps in dev-mode containers for payment and refund, but activation still uses
         * the real container.
         */
        override fun devModeScreen(action: Action): Fragment = when (action) {
            is VenmoQrcAction.Payment -> DevModeVenmoQrcPaymentContainer()
            is VenmoQrcAction.Refund -> DevModeVenmoQrcRefundContainer()
            is VenmoQrcAction.Activation -> VenmoQrcActivationContainer()
            else -> throw IllegalArgumentException("$ID feature can't handle action: $action")
        }

        /**
         * In dev mode, `Payment` and `Refund` need nothing. `Activation` and `Transaction` need
         * payment scope and location, so `Transaction` asks for location here even though
         * `requirements` does not.
         */
        override fun devModeRequirements(action: Action): List<Prerequisite> = when (action) {
            is VenmoQrcAction.Payment -> emptyList()
            is VenmoQrcAction.Refund -> emptyList()
            is VenmoQrcAction -> listOf(
                Prerequisite.Authentication.Granted(Scope.Payment),
                Prerequisite.Permission.Location,
                Prerequisite.SystemFeature.Location,
            )

            else -> throw IllegalArgumentException("$ID feature can't handle action: $action")
        }
    }
}

/**
 * This name must match the literal passed in `init`, so that `activationStorage` and the
 * registered activation storage are created with the same name.
 */
private const val PREFERENCES_NAME = "zalsavel-venmo-qrc-sdk"

/**
 * `delegate` stays null until `init` first runs, and its null check guards against repeated
 * registration.
 */
internal var delegate: VenmoQrcFeatureDelegate? = null

/**
 * This helper creates activation storage from a context alone, using `PREFERENCES_NAME`.
 */
internal fun activationStorage(context: Context) = ActivationStorage.create(context, PREFERENCES_NAME)

/**
 * The lazy alias resolves to the shared QRC event loop, so Venmo work runs on the same loop as the
 * other QRC features.
 */
internal val EventsLoop.Companion.VenmoQrc by lazy { EventsLoop.Qrc }

/**
 * The logger is created lazily on first use, under the tag "VenmoQrc".
 */
internal val Log.Companion.VenmoQrc by lazy { Log.get("VenmoQrc") }
