/*
 * Builds a TransactionsManager and defines its public states and actions. The create factory
 * builds validators, tipping storage, the payment configuration manager and one shared analytics
 * reporter. It then assembles a fixed list of reader state managers that all receive the same
 * events loop, and hands them to TransactionsManagerImpl. That call also gets a factory for new
 * Transaction objects and a provider for a Magnes client metadata id. Callers drive the manager
 * through action and observe state and activeTransactions.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.content.Context
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.payment.configuration.TippingSettingsStorage
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcher
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionFinishedReporter
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import kotlinx.coroutines.flow.StateFlow
import lib.android.paypal.com.magnessdk.MagnesSDK
import java.io.File
import java.util.UUID

interface TransactionsManager {
    companion object {
        /**
         * Feature flags are single-bit masks meant to be OR-ed into ScheduleTransaction.features;
         * for example, tipping plus instalments gives 1 or 4 = 5.
         */
        const val FEATURE_TIPPING = 1L shl 0
        const val FEATURE_INSTALMENTS = 1L shl 2
        const val FEATURE_LOGIN = 1L shl 3
        /**
         * This flag sits at bit 32, value 4294967296, which is beyond the Int range; that is why
         * the flags and the features field are Long.
         */
        const val FEATURE_REPEAT_PAYMENTS = 1L shl 32

        /**
         * Obtained through the transactionsEventsLoop delegate. The same instance is passed to
         * every state manager, to the transaction reporter and to TransactionsManagerImpl, so they
         * all share one loop.
         */
        internal val eventsLoop: EventsLoop by transactionsEventsLoop

        /**
         * Dependencies are built in order of need: tipping storage and the configuration reporter
         * must exist before the configuration manager. The transaction reporter and calendar
         * factory must exist before the managers that share them.
         */
        fun create(
            context: Context,
            networkModule: NetworkModule,
            appInfo: AppInfo,
            locationInfo: LocationInfo,
            merchantConfig: MerchantConfig,
            analytics: Analytics,
            translations: Translations,
            readersProviderHolder: AvailableReadersProvider,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
            transactionAccessibilityFactory: TransactionAccessibilityFactory,
        ): TransactionsManager {
            val paymentMethodValidator = PaymentMethodValidatorImpl(translations)
            val gratuityValidator = CardGratuityValidator.create()
            val tippingSettingsStorage = TippingSettingsStorage.create(context)
            val configurationReporter = PaymentConfigurationAnalyticsReporter(analytics)
            // Payment configuration is persisted in a file named payment.config inside the app's
            // private files directory.
            val configManager = PaymentConfigurationManager.create(
                appInfo,
                Platform,
                File(context.filesDir, "payment.config"),
                networkModule,
                merchantConfig.userConfigState,
                tippingSettingsStorage,
                configurationReporter,
                PaymentConfigurationDebugger.paymentConfigurationDebugger,
            )
            // A single reporter instance is shared by the authorizer, the validator, the Datecs
            // finished reporter and every transaction the factory creates.
            val transactionReporter = TransactionAnalyticsReporter(
                analytics,
                merchantConfig.userConfigState,
                eventsLoop,
            )
            val fastContactlessManager = FastContactlessManager.create()
            val tippingAmountErrorManager = V3TippingAmountErrorManager.create()
            // Unlike the managers, the calendar factory runs on EventsLoop.background rather than
            // the transactions loop. The authorizer, the validator and the Datecs initializer
            // share it.
            val calendarFactory = CalendarFactory(
                merchantConfig.userConfigState,
                EventsLoop.background,
            )
            // Each entry is a ReaderStateManager. The array becomes a list in exactly this order
            // and is passed on as stateManagers.
            val managerList = arrayOf(
                ReaderTransactionAuthorizer(
                    networkModule,
                    appInfo,
                    Platform,
                    locationInfo,
                    translations,
                    eventsLoop,
                    merchantConfig.userConfigState,
                    transactionReporter,
                    fastContactlessManager,
                    calendarFactory,
                ),
                ReaderTransactionValidator(
                    networkModule,
                    appInfo,
                    Platform,
                    locationInfo,
                    merchantConfig.userConfigState,
                    translations,
                    eventsLoop,
                    transactionReporter,
                    calendarFactory,
                ),
                ReaderTransactionSignatureCollector(
                    networkModule,
                    appInfo,
                    Platform,
                    locationInfo,
                    translations,
                    eventsLoop,
                ),
                ReaderTransactionPinEntranceAnalyticsReporter(
                    analytics,
                    eventsLoop,
                ),
                ReaderTransactionOnlinePinEntranceAnalyticsReporter(
                    analytics,
                    eventsLoop,
                ),
                ReaderTransactionSCAAnalyticsReporter(analytics, eventsLoop),
                ReaderTransactionHerdAnalyticsReporter(analytics, eventsLoop),
                ReaderTransactionTracesManager(eventsLoop),
                RemoveCardMessageManager(translations, eventsLoop),
                TransactionApprovedMessageManager(translations, eventsLoop),
                ThankYouMessageManager(translations, eventsLoop),
                PaymentCanceledMessageManager(translations, eventsLoop),
                GratuityManagerImpl(gratuityValidator, translations, eventsLoop, tippingAmountErrorManager, merchantConfig.userConfigState),
                InstallmentManagerImpl(translations, eventsLoop),
                TransactionPaymentMessagesManager(eventsLoop),
                DatecsDescriptorsFetcher(translations, eventsLoop),
                DatecsTransactionsInitializer(
                    networkModule = networkModule,
                    calendarFactory = calendarFactory,
                    translations = translations,
                    eventsLoop = eventsLoop,
                    profile = merchantConfig.userConfigState,
                ),
                DatecsTransactionFinishedReporter(
                    appInfo,
                    Platform,
                    locationInfo,
                    eventsLoop,
                    transactionReporter,
                ),
                ReaderTransactionMonitor(eventsLoop),
            ).asList()

            // The transaction factory lambda reads configManager.state each time it is invoked, so
            // every new transaction is created with the configuration state current at that
            // moment.
            return TransactionsManagerImpl(
                stateManagers = managerList,
                paymentSettings = configManager,
                eventsLoop = eventsLoop,
                transactionFactory = { uuid, reference ->
                    Transaction.create(
                        uuid,
                        reference,
                        configManager.state,
                        readersProviderHolder,
                        transactionReporter,
                        readerConnectionAvailabilityChecker,
                        paymentMethodValidator,
                        gratuityValidator,
                        translations,
                    )
                },
                transactionAccessibilityFactory = transactionAccessibilityFactory,
                magnesClientId = {
                    MagnesSDK.getInstance().collectAndSubmit(context).paypalClientMetaDataId
                },
            )
        }
    }

    /**
     * Holds either Empty or HasTransaction, which carries the active and finished transactions.
     */
    val state: com.torlatro.sdk.commons.state.State<State>
    val activeTransactions: StateFlow<List<Transaction>>
    val paymentSettings: PaymentConfigurationManager

    /**
     * The same list built in create, exposed in the same order.
     */
    val stateManagers: List<ReaderStateManager>
    /**
     * Accepts either ScheduleTransaction or TransactionFinished.
     */
    fun action(action: Action)

    /**
     * The toString overrides print only the state name, so the transaction lists never appear in
     * logged output.
     */
    sealed class State {
        object Empty : State() {
            override fun toString(): String = "Empty"
        }

        class HasTransaction(val active: List<Transaction>, val finished: List<Transaction>) : State() {
            override fun toString(): String = "HasTransaction"
        }
    }

    sealed class Action {
        /**
         * The internal constructor means only code within this module can schedule a transaction.
         * A features value of 0 means no feature flags are set.
         */
        class ScheduleTransaction internal constructor(
            val amount: Long,
            val reference: TransactionReference,
            val tippingConfiguration: InternalTippingConfiguration?,
            val features: Long = 0
        ) : Action() {
            override fun toString(): String = "ScheduleTransaction"
        }

        /**
         * Identifies the finished transaction by the same UUID that the transaction factory
         * receives.
         */
        class TransactionFinished(val id: UUID) : Action() {
            override fun toString(): String = "TransactionFinished"
        }
    }
}
