/*
 * Chooses and starts the init-transaction command for Datecs readers, and turns the reader's
 * confirm and cancel states into backend auth or validation requests. register creates one
 * ReaderStateObserver per tag, only for the four Datecs models, and subscribes it to both the
 * reader state and the user profile on eventsLoop. The profile subscription sets a beta flag that
 * decides whether an installment option's card type may select a debit- or credit-specific
 * command. When descriptors arrive, the observer picks a named command, fills its parameters and
 * sends RunCommand, or sends Failed. The observers map is guarded by this object's monitor, and
 * subscription happens outside it.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.API_VERSION_HEADERS
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.CardType
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.hasBetaFeature
import com.torlatro.sdk.feature.cardreader.payment.YYMMDD
import com.torlatro.sdk.feature.cardreader.payment.HHMMSS
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.NumericSequence
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.Calendar
import java.util.UUID

internal class DatecsTransactionsInitializerImpl(
    private val networkModule: NetworkModule,
    private val calendarFactory: () -> Calendar,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
    private val profile: com.torlatro.sdk.commons.state.State<UserConfig?>,
) : DatecsTransactionsInitializer {

    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Other models return without registering, so a later forget for that tag finds nothing
        // and does nothing.
        if (model != ReaderModel.DatecsV3 && model != ReaderModel.DatecsV1 && model != ReaderModel.DatecsV2 && model != ReaderModel.DatecsTouchV1) return
        val observer = synchronized(this) {
            // A duplicate tag throws before the new observer is stored or subscribed, leaving the
            // existing one in place.
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            } else {
                ReaderStateObserver(
                    networkModule = networkModule,
                    calendarFactory = calendarFactory,
                    reader = reader,
                    translations = translations,
                    // transaction timeout in seconds
                    timeoutSec = TRANSACTION_TIMEOUT_SEC,
                    profile = profile,
                ).also { observers[tag] = it }
            }
        }
        observer.register(eventsLoop)
    }

    override fun forget(tag: String) {
        val observer = synchronized(this) {
            observers.remove(tag)
        }
        // An unknown tag gives null and is skipped.
        observer?.unregister()
    }

    /**
     * Holds one reader's two subscriptions. Its selection methods depend only on their arguments
     * and featureCreditOrDebit, so they can be called without any subscription.
     */
    internal class ReaderStateObserver(
        private val networkModule: NetworkModule,
        private val calendarFactory: () -> Calendar,
        private val reader: Reader,
        private val translations: Translations,
        private val timeoutSec: Int,
        private val profile: com.torlatro.sdk.commons.state.State<UserConfig?>,
    ) {

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // States not listed here are ignored. Each branch only forwards to a handler that
                // issues at most one reader command.
                when (state) {
                    is TransactionReaderStates.HasDescriptors -> {
                        onHasDescriptors(state)
                    }
                    is DatecsTransactionsInitializer.State.TransactionConfirmed -> {
                        onTransactionConfirmed(state)
                    }
                    is DatecsTransactionsInitializer.State.TransactionCanceled -> {
                        onTransactionCanceled(state)
                    }
                    is TransactionsInitializer.State.InitializationFailed -> {
                        onInitializationFailed()
                    }
                    else -> {
                    }
                }
            }
        }

        private val profileObserver = object : StateObserver<UserConfig?> {
            override fun onNext(state: UserConfig?) {
                // A null profile and a profile without the named beta feature both give Disabled.
                featureCreditOrDebit = state?.let {
                    if (it.hasBetaFeature("Android-debit-credit"))
                        FeatureCreditOrDebit.Enabled
                    else
                        FeatureCreditOrDebit.Disabled
                } ?: FeatureCreditOrDebit.Disabled
            }
        }

        /**
         * Starts as Disabled, so until the profile observer receives a value, selection goes
         * straight to initTransactionCommand. It is written by the profile observer and read when
         * descriptors arrive; both subscriptions use the same eventsLoop.
         */
        internal var featureCreditOrDebit: FeatureCreditOrDebit = FeatureCreditOrDebit.Disabled
            set(value) {
                field = value
            }

        sealed class FeatureCreditOrDebit {
            object Enabled : FeatureCreditOrDebit()
            object Disabled : FeatureCreditOrDebit()
        }

        /**
         * Checks run in order: a missing or empty command, then a missing context, then an amount
         * above Int.MAX_VALUE. Each sends its own Failed and stops. Only the first entry of the
         * command's list is run.
         */
        private fun onHasDescriptors(state: TransactionReaderStates.HasDescriptors) {
            val command = command(state.transaction, state.configuration.namedCommands, state.info)
            val context = command?.context
            if (command == null || command.commands.isEmpty()) {
                reader.command(DatecsTransactionsInitializer.Command.Failed(TransactionFailureReason.NoInitTransactionCommand(translations)))
                return
            }
            if (context == null) {
                reader.command(DatecsTransactionsInitializer.Command.Failed(TransactionFailureReason.EmptyContext(translations)))
                return
            }

            // Example: 2147483648 is rejected and 2147483647 passes. The gratuity amount is not
            // range-checked here.
            if (state.transaction.amount > Int.MAX_VALUE) {
                reader.command(DatecsTransactionsInitializer.Command.Failed(TransactionFailureReason.InvalidArguments(translations)))
                return
            }
            // Date and time parameters are read from one Calendar instance, so both describe the
            // same moment.
            val calendar: Calendar = calendarFactory()
            reader.command(
                DatecsTransactionsInitializer.Command.RunCommand(
                    command = command.commands.first().builder().apply {
                        param("YYMMDD", calendar.YYMMDD)
                        param("HHMMSS", calendar.HHMMSS)
                        param("TIMEOUT", timeoutSec)
                        param("AMOUNT", NumericSequence.of(state.transaction.amount))
                        // A gratuity that is absent or not a Value is sent as 0.
                        param("GRATUITY_AMOUNT", NumericSequence.of((state.transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L))
                        // transaction type: 1 with SCA challenge, 0 without
                        param(
                            "TYPE",
                            if (state.transaction.cardEntryStatus == CardEntryStatus.ScaChallenge) TRANSACTION_TYPE_SCA_CHALLENGE else TRANSACTION_TYPE_NO_SCA_CHALLENGE,
                        )
                    },
                    context = context,
                ),
            )
        }

        private fun onInitializationFailed() {
            reader.command(DatecsTransactionsInitializer.Command.Failed(TransactionFailureReason.InitializationFailed(translations)))
        }

        private fun onTransactionCanceled(state: DatecsTransactionsInitializer.State.TransactionCanceled) {
            // Validation uses a client with default headers and timeouts, unlike the auth client
            // below.
            val validationClient = networkModule.createNetworkClient(Service.CardPayment, Scope.Payment)
            val config = TransactionConfig(
                context = state.context,
                descriptors = state.descriptors,
                method = state.method,
                networkClient = validationClient,
            )
            reader.command(
                DatecsTransactionsInitializer.Command.RequestValidation(
                    transactionId = state.transaction.id,
                    config = config,
                    response = state.response,
                ),
            )
        }

        private fun onTransactionConfirmed(state: DatecsTransactionsInitializer.State.TransactionConfirmed) {
            // A new session id for each confirmation is used both as the Client-Session-Id header
            // and as the client's session id.
            val sessionId = UUID.randomUUID().toString()
            val authClient = networkModule.createNetworkClient(
                service = Service.CardPayment,
                scope = Scope.Payment,
                headers = API_VERSION_HEADERS + listOf("Client-Session-Id" to sessionId),
                sessionId = sessionId,
                connectTimeout = 30L,
                readTimeout = 30L,
                writeTimeout = 30L,
            )
            val config = TransactionConfig(
                context = state.context,
                descriptors = state.descriptors,
                method = state.method,
                networkClient = authClient,
            )
            reader.command(
                DatecsTransactionsInitializer.Command.RequestAuth(
                    transactionId = state.transaction.id,
                    config = config,
                    response = state.response,
                ),
            )
        }

        /**
         * A Debit or Credit card type picks the matching command if the reader defines it.
         * Otherwise, including when there is no installment option or the command is missing, it
         * falls back to initTransactionCommand.
         */
        internal fun cardTransactionCommand(
            transaction: TransactionInfo,
            namedCommands: Map<String, NamedCommand>,
            cardReaderInfo: CardReaderInfo,
        ): NamedCommand? {
            return when (transaction.installmentOption?.cardType) {
                CardType.Debit -> namedCommands["INIT_TRANSACTION_DEBIT_SELECTED"]
                CardType.Credit -> namedCommands["INIT_TRANSACTION_CREDIT_SELECTED"]
                else -> null
            } ?: initTransactionCommand(transaction, namedCommands, cardReaderInfo)
        }

        internal fun command(
            transaction: TransactionInfo,
            namedCommands: Map<String, NamedCommand>,
            cardReaderInfo: CardReaderInfo,
        ): NamedCommand? {
            // With the flag Disabled, the installment card type is never consulted.
            return when (featureCreditOrDebit) {
                is FeatureCreditOrDebit.Enabled -> cardTransactionCommand(transaction, namedCommands, cardReaderInfo)
                is FeatureCreditOrDebit.Disabled -> initTransactionCommand(transaction, namedCommands, cardReaderInfo)
            }
        }

        internal fun initTransactionCommand(
            transaction: TransactionInfo,
            namedCommands: Map<String, NamedCommand>,
            cardReaderInfo: CardReaderInfo,
        ): NamedCommand? {
            // Readers without gratuity support always get INIT_TRANSACTION, whatever the gratuity
            // amount.
            return if (!cardReaderInfo.capabilities.hasGratuitySupport) {
                namedCommands["INIT_TRANSACTION"]
            } else {
                // apiStyle of the first gratuity config whose readerModel matches this reader;
                // null entries never match.
                val action = transaction.paymentConfiguration.gratuityConfigs
                    .firstOrNull { it?.readerModel == cardReaderInfo.model }
                    ?.apiStyle
                val value = (transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L
                // DatecsV3 decides by amount alone, while other models also need a Percent request
                // type. Example: a DatecsV1 reader with gratuity 150 and Percent style gets
                // INIT_TRANSACTION_GRATUITY if defined; with any other style it gets
                // INIT_TRANSACTION. A nonzero amount with no gratuity command falls back to
                // INIT_TRANSACTION.
                when (cardReaderInfo.model) {
                    ReaderModel.DatecsV3 -> {
                        when {
                            value == 0L -> namedCommands["INIT_TRANSACTION"]
                            else -> namedCommands["INIT_TRANSACTION_GRATUITY"] ?: namedCommands["INIT_TRANSACTION"]
                        }
                    }
                    else -> {
                        when (action) {
                            is GratuityRequestType.Percent -> {
                                when {
                                    value == 0L -> namedCommands["INIT_TRANSACTION"]
                                    else -> namedCommands["INIT_TRANSACTION_GRATUITY"] ?: namedCommands["INIT_TRANSACTION"]
                                }
                            }
                            else -> namedCommands["INIT_TRANSACTION"]
                        }
                    }
                }
            }
        }

        /**
         * Both observers are added on the same loop; featureCreditOrDebit changes only once the
         * profile observer receives a value.
         */
        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
            profile.addObserver(profileObserver, eventsLoop)
        }

        /**
         * Removes both subscriptions. A command already sent to the reader is not withdrawn.
         */
        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
            profile.removeObserver(profileObserver)
        }
    }
}
