/*
 * Configures the PayPal QR-code payment feature: it chooses the prerequisites and screens for each
 * action, answers transaction lookups without a screen, and wires the services that the screens
 * later look up. The host calls setup to fetch the user and network modules, and then
 * internalInit, which builds the feature's OkHttp client from the network module and registers
 * providers, analytics reporters and modules in the global context. All of this state lives in the
 * companion object, so setup must run before internalInit, and internalInit must run before
 * httpClient or headless are used.
 */
package com.torlatro.sdk.feature.qrc.paypal

import android.content.Context

import androidx.fragment.app.Fragment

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
import com.torlatro.sdk.feature.qrc.paypal.activation.PayPalQrcInfoProvider
import com.torlatro.sdk.feature.qrc.paypal.activation.create
import com.torlatro.sdk.feature.qrc.paypal.devmode.payment.DevModePayPalQrcPaymentContainer
import com.torlatro.sdk.feature.qrc.paypal.devmode.refund.DevModePayPalQrcRefundContainer
import com.torlatro.sdk.feature.qrc.paypal.payment.PayPalQrcPaymentInfoProvider
import com.torlatro.sdk.feature.qrc.paypal.payment.create
import com.torlatro.sdk.feature.qrc.paypal.refund.toPayPalQrcRetrieveFailureReason
import com.torlatro.sdk.feature.qrc.paypal.ui.PayPalQrcRetrieveResult
import com.torlatro.sdk.feature.qrc.paypal.ui.activation.PayPalQrcActivationContainer
import com.torlatro.sdk.feature.qrc.paypal.ui.payment.PayPalQrcPaymentContainer
import com.torlatro.sdk.feature.qrc.paypal.ui.refund.PayPalQrcRefundContainer
import com.torlatro.sdk.feature.qrc.refund.RefundModule
import com.torlatro.sdk.feature.qrc.storage.ActivationStorage
import com.torlatro.sdk.feature.qrc.storage.PaymentStorage
import com.torlatro.sdk.feature.qrc.storage.create
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInfoInternal
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionModule
import com.torlatro.sdk.feature.qrc.transaction.create
import com.torlatro.sdk.feature.qrc.ui.payment.toQrcPaymentPayload
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.DevModeFeature
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.interceptors.UserServiceInterceptor
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.ui.TorlatroResult

import com.torlatro.android.entities.PaymentType

import java.util.UUID

import okhttp3.OkHttpClient

interface PayPalQrcFeature : HttpClientFeature {

    /**
     * Companion object that implements the feature interface, its configuration and dev mode, so
     * every call reaches this single object.
     */
    companion object Configuration : PayPalQrcFeature, FeatureConf, DevModeFeature, Loggable by loggable("PayPalQrcFeature") {

        override val ID: String = "PayPalQRC"

        /**
         * Reads the lateinit client on each access, so any read before internalInit throws
         * UninitializedPropertyAccessException.
         */
        override val httpClient: OkHttpClient get() = qrcHttpClient

        override fun isActionValid(action: Action): Boolean = super.isActionValid(action)

        /**
         * Payment and Refund also need location permission and location turned on. Refund asks for
         * elevated authentication on the refund scope, where the other actions ask for granted
         * authentication on the payment scope. Any other action type throws
         * IllegalArgumentException.
         */
        override fun requirements(action: Action): List<Prerequisite> = when (action) {
            is PayPalQrcAction.Activation -> listOf(
                Prerequisite.SystemFeature.Network,
                Prerequisite.Authentication.Granted(Scope.Payment),
            )

            is PayPalQrcAction.Payment -> listOf(
                Prerequisite.SystemFeature.Network,
                Prerequisite.Authentication.Granted(Scope.Payment),
                Prerequisite.Permission.Location,
                Prerequisite.SystemFeature.Location,
            )

            is PayPalQrcAction.Refund -> listOf(
                Prerequisite.SystemFeature.Network,
                Prerequisite.Authentication.Elevated(Scope.Refund),
                Prerequisite.Permission.Location,
                Prerequisite.SystemFeature.Location,
            )

            is PayPalQrcAction.Transaction -> listOf(
                Prerequisite.SystemFeature.Network,
                Prerequisite.Authentication.Granted(Scope.Payment),
            )

            else -> throw IllegalArgumentException("$ID feature can't handle action: $action")
        }

        /**
         * Only Transaction is answered here; every other action, and a lookup that returns null,
         * falls through to the inherited headless.
         */
        override suspend fun headless(action: Action): TorlatroResult = when (action) {
            is PayPalQrcAction.Transaction -> {
                // A new RefundModule is built on each call from the shared client, set to the
                // PayPal scheme.
                val module = RefundModule(qrcHttpClient, QrcPaymentType.PayPal)

                when (val result = module.retrievePayment(action.referenceId)) {
                    is QrcRetrievePaymentResult.Completed -> {
                        // The reference id from the action is passed along with the payment so the
                        // payload carries it.
                        val payload = result.payment.toQrcPaymentPayload(action.referenceId)

                        PayPalQrcRetrieveResult.Completed(payload)
                    }

                    is QrcRetrievePaymentResult.Failed -> {
                        // Maps the generic QR-code failure reason to the PayPal-specific result
                        // type.
                        val reason = result.reason.toPayPalQrcRetrieveFailureReason()

                        PayPalQrcRetrieveResult.Failed(reason)
                    }

                    null -> super.headless(action)
                }
            }

            else -> super.headless(action)
        }

        /**
         * Transaction has requirements but no screen here, because headless serves it, so
         * requesting a screen for it throws.
         */
        override fun screen(action: Action): Fragment = when (action) {
            is PayPalQrcAction.Activation -> PayPalQrcActivationContainer.newInstance()
            is PayPalQrcAction.Payment -> PayPalQrcPaymentContainer()
            is PayPalQrcAction.Refund -> PayPalQrcRefundContainer()
            else -> throw IllegalArgumentException("$ID feature can't handle action: $action")
        }

        /**
         * In dev mode only Activation keeps a prerequisite, the payment-scope grant. Transaction
         * and unknown actions throw.
         */
        override fun devModeRequirements(action: Action): List<Prerequisite> = when (action) {
            is PayPalQrcAction.Activation -> listOf(Prerequisite.Authentication.Granted(Scope.Payment))
            is PayPalQrcAction.Payment -> emptyList()
            is PayPalQrcAction.Refund -> emptyList()
            else -> throw IllegalArgumentException("$ID feature can't handle action: $action")
        }

        /**
         * Activation uses the same container as normal mode, while Payment and Refund get dev-mode
         * containers.
         */
        override fun devModeScreen(action: Action): Fragment = when (action) {
            is PayPalQrcAction.Activation -> PayPalQrcActivationContainer.newInstance()
            is PayPalQrcAction.Payment -> DevModePayPalQrcPaymentContainer()
            is PayPalQrcAction.Refund -> DevModePayPalQrcRefundContainer()
            else -> throw IllegalArgumentException("$ID feature can't handle action: $action")
        }

        /**
         * Fails with IllegalStateException if the register is not a ModuleStore or if either
         * module is missing. Both modules must be set here before internalInit, which reads them.
         */
        override fun setup(register: Register) {
            val moduleStore = register as? ModuleStore ?: error("Register is not implemented correctly.")
            userModule = moduleStore.fetch(UserModule::class.java) as? UserModule
                ?: error("No module found for: ${UserModule::class.java}")
            networkModule = moduleStore.fetch(NetworkModule::class.java) as? NetworkModule
                ?: error("No module found for: ${NetworkModule::class.java}")
        }

        /**
         * Nothing runs on start or stop; all wiring happens in internalInit.
         */
        override fun start() = Unit

        override fun stop() = Unit

        private lateinit var networkModule: NetworkModule

        private lateinit var userModule: UserModule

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
            // The client is rebuilt on every internalInit call, before the one-shot check in init.
            // The registered factories read this property when they run, so they use the latest
            // client.
            qrcHttpClient = networkModule.builder
                .addInterceptor(UserServiceInterceptor(serviceProvider))
                .build()

            // Only the context, location, analytics, app info and global context are passed on to
            // the one-time wiring.
            init(context, locationInfo, analytics, appInfo, globalContext)
        }

        private lateinit var qrcHttpClient: OkHttpClient

        /**
         * Locks on the companion, so concurrent calls do the registration at most once between
         * them.
         */
        private fun init(
            context: Context,
            locationInfo: LocationInfoController,
            analytics: Analytics,
            appInfo: AppInfo,
            globalContext: TorlatroGlobalContext.Initializer,
        ) = synchronized(this) {

            // A delegate that is already set means the wiring is done. The delegate is assigned
            // only at the end, so if any registration throws, it stays null and a later call runs
            // the whole block again.
            if (delegate != null) return@synchronized

            val eventsLoop = EventsLoop.PayPalQrc
            val logger = Log.PayPalQrc
            val paymentScheme = QrcPaymentType.PayPal
            // The activation storage is built once and shared by every QrcActivationModule the
            // factory below creates.
            val storage = ActivationStorage.create(context, "zalsavel-paypal-qrc-sdk")
            // Runs once for each transaction: a new PayPal type validator, and analytics reporters
            // keyed by the transaction's own id, so events from one transaction are not mixed with
            // another's.
            val transactionFactory = { info: QrcTransactionInfoInternal ->

                val validator = PaymentTypeValidator.create(PaymentType.PAYPAL, userModule)

                QrcTransactionInternal.create(
                    qrcPaymentType = paymentScheme,
                    info = info,
                    validator = validator,
                    okHttpClient = qrcHttpClient,
                    locationInfo = locationInfo,
                    reporterAdapter = TransactionAnalyticsAdapter.create(
                        transaction = TransactionAnalyticsReporter.create(
                            trxId = info.id,
                            paymentType = paymentScheme,
                            appInfo = appInfo,
                            analytics = analytics,
                        ),
                        herd = HerdAnalyticsReporter.create(
                            type = paymentScheme,
                            analytics = analytics,
                        ),
                    ),
                    eventsLoop = eventsLoop,
                    log = logger,
                )
            }

            val qrcInfoProvider = PayPalQrcInfoProvider.create(
                userModule = userModule,
                context = context,
            )

            val qrcPaymentInfoProvider = PayPalQrcPaymentInfoProvider.create(userModule, context)

            val paymentStorage = PaymentStorage.create(
                paymentType = paymentScheme,
                context = context,
                userModule = userModule,
            )

            // Every key below pairs a class with this scheme tag, so the same class can be
            // registered under other schemes' tags without collision. Lookups must pass the same
            // tag.
            val fragmentTag = paymentScheme.toString()

            // The three single bindings return instances built once above, so every lookup gets
            // the same object.
            globalContext.single(KeyTag(PayPalQrcPaymentInfoProvider::class.java, fragmentTag)) { _, _ -> qrcPaymentInfoProvider }

            globalContext.single(KeyTag(PayPalQrcInfoProvider::class.java, fragmentTag)) { _, _ -> qrcInfoProvider }

            globalContext.single(KeyTag(PaymentStorage::class.java, fragmentTag)) { _, _ -> paymentStorage }

            // Each factory binding builds a new reporter per lookup, and callers must pass a UUID
            // as the first parameter. For example, a lookup with one transaction id yields a
            // reporter tied to that id.
            globalContext.factory(KeyTag(TransactionAnalyticsReporter::class.java, fragmentTag)) { _, params ->
                val trxId = params.elementAt<UUID>(0)

                TransactionAnalyticsReporter.create(
                    trxId = trxId,
                    paymentType = paymentScheme,
                    appInfo = appInfo,
                    analytics = analytics,
                )
            }

            globalContext.factory(KeyTag(ActivationAnalyticsReporter::class.java, fragmentTag)) { _, params ->
                val trxId = params.elementAt<UUID>(0)

                ActivationAnalyticsReporter.create(trxId, paymentScheme, appInfo, analytics)
            }

            globalContext.factory(KeyTag(PaymentInfoAnalyticsReporter::class.java, fragmentTag)) { _, params ->
                val trxId = params.elementAt<UUID>(0)

                PaymentInfoAnalyticsReporter.create(trxId, paymentScheme, appInfo, analytics)
            }

            // For refunds, the first parameter is the refund reference, not a transaction id.
            globalContext.factory(KeyTag(RefundAnalyticsReporter::class.java, fragmentTag)) { _, params ->
                val refundReference = params.elementAt<UUID>(0)

                RefundAnalyticsReporter.create(refundReference, paymentScheme, appInfo, analytics)
            }

            // The user info is read from the user module each time this factory runs, not once at
            // registration.
            globalContext.factory(KeyTag(QrcActivationModule::class.java, fragmentTag)) { _, _ ->
                QrcActivationModule(
                    scheme = paymentScheme,
                    userInfo = userModule.userInfo,
                    storage = storage,
                    httpClient = qrcHttpClient,
                    locationInfo = locationInfo,
                )
            }

            // Each transaction module gets the factory above, so the transactions it creates share
            // the client, event loop and logger.
            globalContext.factory(KeyTag(QrcTransactionModule::class.java, fragmentTag)) { _, _ ->
                QrcTransactionModule(
                    userModule = userModule,
                    okHttpClient = qrcHttpClient,
                    transactionFactory = transactionFactory,
                )
            }

            // Set last, so the early return in this method applies only after every registration
            // above has succeeded.
            delegate = PayPalQrcFeatureDelegate()
        }
    }
}
