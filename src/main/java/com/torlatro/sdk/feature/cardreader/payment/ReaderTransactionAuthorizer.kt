/*
 * Turns reader state changes into backend authorization calls and turns the backend's answers back
 * into reader commands, keeping one observer per registered reader tag. The outer class owns a
 * tag-to-observer map guarded by its own lock: register creates an observer and starts it on the
 * events loop, and forget removes and stops it. Each observer reacts to authorization states
 * published by its reader. It builds transaction or signature requests from app, platform,
 * location and transaction data, and sends them through the transaction's network client. A
 * ResponseCallback parses each reply and answers the reader with Batch, Failed or fast-contactless
 * commands. When a fast-contactless request fails at the network level, it first asks the backend
 * to recover the outcome through the client session id.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionAnalyticsReporter.Event.FcCompletedDetachedFromReader
import com.torlatro.sdk.feature.cardreader.payment.TransactionAnalyticsReporter.Event.RecoverTransactionResult
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand.Batch
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand.BatchDone
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand.Failed
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand.FastContactlessAbort
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand.FastContactlessFailed
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand.FastContactlessRequest
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand.FastContactlessRestart
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand.RunCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.AuthRequired
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.BackendError
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.CanceledByBackend
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.CanceledByReader
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.EmptyPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.EmptyResponse
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.NetworkError
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.ReaderDisconnected
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason.UnsupportedConversation
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands.RequireSignature
import com.torlatro.sdk.feature.cardreader.payment.network.SignatureRequest
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionRequest
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionCommandAndFinishedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionCommandsPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionPayload
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform

import java.io.IOException
import java.util.Calendar
import java.util.UUID

/**
 * Authorizes reader transactions against the backend for every registered reader.
 */
internal class ReaderTransactionAuthorizer(
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
    private val profile: State<UserConfig>,
    private val reporter: TransactionAnalyticsReporter,
    private val fastContactlessManager: FastContactlessManager,
    private val calendarFactory: () -> Calendar,
) : ReaderStateManager {

    /**
     * Maps each reader tag to its observer. It is read and written only inside synchronized(this),
     * so register and forget running on different threads cannot leave two observers under one
     * tag.
     */
    private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()

    /**
     * Removes the observer under the lock but unregisters it after the lock is released, so
     * observer callbacks never run while the map is locked. An unknown tag yields null and nothing
     * is unregistered.
     */
    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    /**
     * Registering a tag that is already present throws AssertionError rather than replacing the
     * live observer. The existing entry stays subscribed and untouched.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer = synchronized(this) {
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            // The observer is built and stored while the lock is held, so a concurrent register
            // with the same tag sees it and fails.
            val observer = ReaderStateObserver(
                tag,
                reader,
                networkModule,
                appInfo,
                platform,
                locationInfo,
                translations,
                profile,
                reporter = reporter,
                fastContactlessManager = fastContactlessManager,
                calendarFactory = calendarFactory,
            )
            observers.put(tag, observer)
            observer
        }
        // Subscriptions start only after the observer is in the map, outside the lock. A forget
        // for this tag can therefore always find and unregister it.
        observer.register(eventsLoop)
    }

    /**
     * Per-reader state machine that watches one reader's state and the user config on the events
     * loop. It also owns the request building for that reader; every outcome goes back as a
     * command to that same reader.
     */
    class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val networkModule: NetworkModule,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val translations: Translations,
        private val userConfigState: State<UserConfig>,
        private val responseParser: ResponseParser = ResponseParser.create(),
        private val reporter: TransactionAnalyticsReporter,
        private val fastContactlessManager: FastContactlessManager,
        private val calendarFactory: () -> Calendar,
    ) {
        /**
         * Logger scoped to the reader tag, so log lines from several readers can be told apart.
         */
        private val logger = Log.readerTransactionAuthorizer.get(tag)
        /**
         * Last user config pushed by userConfigObserver. It stays null until the first value
         * arrives. A null here makes signature handling fail with AuthRequired, and it is also
         * passed to the fast-contactless decision.
         */
        private var userConfig: UserConfig? = null

        /**
         * Routes each authorization state to its handler. Any other reader state hits the else
         * branch and returns without side effects.
         */
        private val readerStateObserver = object : StateObserver<ReaderState> {

            override fun onNext(state: ReaderState) {
                when (state) {
                    is TransactionAuthorizerState.Required -> onRequired(state)
                    is TransactionAuthorizerState.Batch -> onBatch(state)
                    is TransactionAuthorizerState.FastContactlessApproved -> onFastContactlessApproved(state)
                    is TransactionAuthorizerState.FastContactlessCommandFailed -> onFastContactlessCommandFailed(state)
                    is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed -> onFastContactlessDisplayApprovedMessageFailed(
                        state
                    )
                    is TransactionAuthorizerState.FastContactlessDeclined -> onFastContactlessDeclinedPayload(
                        state
                    )
                    else -> return
                }
            }
        }

        /**
         * Caches every user config emission, null included, so later handlers read the latest
         * value without querying the state.
         */
        private val userConfigObserver = object : StateObserver<UserConfig?> {
            override fun onNext(state: UserConfig?) {
                userConfig = state
            }
        }

        /**
         * Adds the active transport's text as the connection type, but only for a
         * MultiTransportReader whose active transport has a value. Any other reader leaves the
         * request without this field. The method returns the same builder it was given.
         */
        private fun addReaderConnectionType(readerRequestBuilder: TransactionRequest): TransactionRequest {
            val readerConnectionType = (reader as? MultiTransportReader)?.activeTransportType?.value?.text
            readerConnectionType?.let { type ->
                readerRequestBuilder.readerConnectionType(type)
            }
            return readerRequestBuilder
        }

        /**
         * Reports a fast-contactless failure for the given transaction id to the reader. It is
         * shared by the signature path and by the permissive signature callback.
         */
        fun fastContactlessFailedCommand(id: UUID, reason: TransactionFailureReason) {
            reader.command(FastContactlessFailed(id, reason))
        }

        /**
         * Runs a batch one command per state update. The count of results gathered so far is the
         * index of the next command. For example, with 3 commands and 1 result, commands[1] is
         * sent next. Once results catch up with commands, the batch is finished.
         */
        private fun onBatch(readerState: TransactionAuthorizerState.Batch) {
            val next = readerState.results.size
            when {
                next < readerState.commands.size -> {
                    val command = readerState.commands[next]
                    reader.command(
                        RunCommand(
                            readerState.transaction.id,
                            command.builder()
                        )
                    )
                }
                else                               -> {
                    // After the last command, an approved payload takes precedence over a declined
                    // one. With neither present, the batch simply ends with BatchDone.
                    val approvedPayload = readerState.approvedPayload
                    val declinedPayload = readerState.declinedPayload
                    when {
                        approvedPayload != null -> reader.command(
                            FastContactlessApproveOnHold(
                                readerState.transaction.id,
                                approvedPayload
                            )
                        )
                        declinedPayload != null -> reader.command(
                            FastContactlessDeclinedOnHold(
                                readerState.transaction,
                                declinedPayload
                            )
                        )
                        else -> {
                            reader.command(BatchDone(readerState.transaction.id))
                        }
                    }
                }
            }
        }


        /**
         * An approval that needs a signature goes through the signature checks. Otherwise the
         * approved payload is sent straight to the reader.
         */
        private fun onFastContactlessApproved(readerState: TransactionAuthorizerState.FastContactlessApproved) {
            if (readerState.approvedPayload.signatureRequired) {
                onSignatureRequired(readerState)
            } else {
                reader.command(
                    TransactionReaderCommands.Approved(
                        readerState.transaction.id,
                        readerState.approvedPayload
                    )
                )
            }
        }

        /**
         * A failed fast-contactless command aborts the transaction and is always reported as a
         * reader disconnect, whatever the underlying cause.
         */
        private fun onFastContactlessCommandFailed(readerState: TransactionAuthorizerState.FastContactlessCommandFailed) {
            reader.command(
                FastContactlessAbort(
                    readerState.transaction.id,
                    ReaderDisconnected(translations)
                )
            )
        }

        /**
         * Handles a backend decline that arrived with the fast-contactless batch. Missing title or
         * description texts are translated as empty strings using the device locale.
         */
        private fun onFastContactlessDeclinedPayload(state: TransactionAuthorizerState.FastContactlessDeclined) {
            val transaction = state.transaction
            val declinedPayload = state.declinedPayload
            val title =
                translations.translate(Translations.LocaleSource.Device, declinedPayload.title.orEmpty())
            val description = translations.translate(
                Translations.LocaleSource.Device,
                declinedPayload.description.orEmpty()
            )

            // A transaction already marked canceled is reported as canceled by the backend. Every
            // other decline becomes a BackendError. Both carry the backend result code and
            // transaction id.
            val reason = when {
                transaction.isCanceled -> CanceledByBackend(
                    title = title,
                    description = description,
                    errorCode = declinedPayload.result,
                    errorUid = declinedPayload.transactionId
                )
                else -> BackendError(
                    title = title,
                    description = description,
                    errorCode = declinedPayload.result,
                    errorUid = declinedPayload.transactionId
                )
            }

            when {
                // A timeout restarts the same transaction only when restartOnTimeout is set. A
                // timeout without that flag falls through to the failure branch below.
                declinedPayload.result == "TRANSACTION_TIMEOUT" && transaction.restartOnTimeout -> {
                    reader.command(FastContactlessRestart(transaction, reason))
                }

                // These two results restart the transaction with its status changed to
                // ScaChallenge. The reason object built above travels with the restart.
                declinedPayload.result == "DECLINED_SCA" || declinedPayload.result == "CONTACTLESS_TOO_MANY_CONSECUTIVE_TX" -> {
                    reader.command(
                        FastContactlessRestart(
                            transaction.mutate(
                                status = CardEntryStatus.ScaChallenge,
                            ), reason
                        )
                    )
                }
                else -> {
                    reader.command(FastContactlessFailed(transaction.id, reason))
                }
            }
        }

        /**
         * The reader is told the transaction completed without it first, and only then is the
         * analytics event reported.
         */
        private fun onFastContactlessDisplayApprovedMessageFailed(readerState: TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed) {
            reader.command(
                FastContactlessCompletedDetachedFromReader(
                    readerState.transaction.id,
                    readerState.approvedPayload
                )
            )
            reporter.report(FcCompletedDetachedFromReader(readerState.transaction))
        }


        /**
         * Entry point for a transaction that needs backend authorization. It uses the reader's
         * responses, info and transaction config carried in the state.
         */
        private fun onRequired(readerState: TransactionAuthorizerState.Required) {
            // without a network connection the transaction cannot be authorized
            if (networkModule.connection is Connection.Disconnected) {
                // Fails immediately with sendAbort set to false, and no request is built or sent.
                reader.command(
                    Failed(
                        readerState.transaction.id,
                        NetworkError(translations), false
                    )
                )
                return
            }

            sendRequest(
                readerInfo = readerState.info,
                response = readerState.response,
                transactionInfo = readerState.transaction,
                config = readerState.transactionConfig
            )
        }

        /**
         * The checks run in a fixed order: no user config means AuthRequired; then a reader
         * detached from the transaction fails with ReaderDisconnected; then a permissive signature
         * is skipped via the backend; otherwise the reader is asked to collect a signature.
         */
        private fun onSignatureRequired(readerState: TransactionAuthorizerState.FastContactlessApproved) {
            if (userConfig == null) {
                fastContactlessFailedCommand(
                    readerState.transaction.id,
                    AuthRequired(translations)
                )
                return
            }

            if (readerState.isDetachedFromReader) {
                fastContactlessFailedCommand(
                    readerState.transaction.id, ReaderDisconnected(translations)
                )
            } else if (readerState.approvedPayload.signaturePermissive) {
                sendPermissiveSignatureRequest(
                    readerInfo = readerState.info,
                    transactionInfo = readerState.transaction,
                    transactionConfig = readerState.transactionConfig,
                    readerState.approvedPayload

                )
            } else {
                // The prompt text comes from the account locale. The merchant name is the user's
                // public name when present.
                reader.command(
                    RequireSignature(
                        readerState.transaction.id,
                        translations.translate(
                            Translations.LocaleSource.Account,
                            R.string.reader_display_signature
                        ),
                        MerchantInfo(userConfig?.userInfo?.publicName ?: ""),
                        readerState.approvedPayload,
                        ReaderPrompt.PleaseSign
                    )
                )
            }
        }

        /**
         * Tells the backend to skip the signature for a permissive approval. The request goes to
         * the reader model's signature URL with the protocol state READY_TO_ISSUE_COMMAND. Any
         * failure is routed back through fastContactlessFailedCommand.
         */
        private fun sendPermissiveSignatureRequest(
            readerInfo: CardReaderInfo,
            transactionInfo: TransactionInfo,
            transactionConfig: TransactionConfig,
            payload: TransactionApprovedPayload,
        ) {
            val url = readerInfo.model.signatureUrl
            val requestBuilder = SignatureRequest.create(appInfo, platform.info, locationInfo.lastKnown)
                .reference(transactionInfo.reference)
                .localId(transactionInfo.id)
                .skipSignature()
                .identifier(readerInfo.model.identifier(readerInfo.capabilities))
                .protocolState("READY_TO_ISSUE_COMMAND")
            val requestBody = requestBuilder.build()
            logger.d("App -> Backend $requestBody")
            // The callback gets the approved payload so it can complete the transaction with the
            // reader once the backend answers.
            val callback =
                PermissiveSignatureResponseCallback(
                    transactionInfo.id,
                    logger,
                    reader,
                    responseParser,
                    translations,
                    payload,
                    { id, reason -> fastContactlessFailedCommand(id, reason) }
                )
            transactionConfig.networkClient.request(url, requestBody, callback)
        }

        /**
         * Builds and sends the authorization request carrying the reader's raw responses. The
         * callback decides what the reader does next.
         */
        private fun sendRequest(
            readerInfo: CardReaderInfo,
            response: List<ByteArray>,
            transactionInfo: TransactionInfo,
            config: TransactionConfig,
        ) {
            // The time zone offset is read from a fresh Calendar from calendarFactory on every
            // request, so it reflects the offset at send time.
            val requestBuilder: TransactionRequest = addReaderConnectionType(
                TransactionRequest.create(
                    appInfo,
                    platform.info,
                    locationInfo.lastKnown
                )
                    .amount(transactionInfo.amount)
                    .reference(transactionInfo.reference)
                    .currency(transactionInfo.currency)
                    .identifier(readerInfo.model.identifier(readerInfo.capabilities))
                    .localId(transactionInfo.id)
                    .context(config.context)
                    .responses(response)
                    .descriptors(config.descriptors)
                    .protocolState("RESPONSE_FROM_READER")
                    .timeZoneOffset(calendarFactory().offsetInSeconds)
            )

            // Installment data is added only when the transaction has an installment option.
            transactionInfo.installmentOption?.let { option ->
                requestBuilder.installments(
                    installments = option.installments,
                    cardType = option.cardType
                )
            }

            // Only an explicit gratuity value adds a gratuity amount; any other gratuity variant
            // sends none.
            when (val option = transactionInfo.gratuity) {
                is GratuityInfo.Value -> {
                    requestBuilder.gratuityAmount(option.amount)
                }
                else -> {
                    // do nothing
                }
            }

            // Depends on the payment method and the cached user config. A null config is passed
            // through as is.
            val shouldSupportFastContactlessFlow = fastContactlessManager.shouldSupportFastContactlessFlow(
                config.method,
                userConfig
            )
            // When enabled, the reader is told first that a fast-contactless request is under way.
            // The request then advertises the combined command-and-finished feature so the backend
            // may answer with both in one reply.
            if (shouldSupportFastContactlessFlow) {
                reader.command(FastContactlessRequest(transactionInfo.id))
                requestBuilder.protocolFeatures(listOf("ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED"))
            }

            val requestBody = requestBuilder.build()
            logger.d("App -> Backend $requestBody")
            // The same flag is handed to the callback, which uses it to recover instead of failing
            // outright on network errors.
            val callback =
                ResponseCallback(
                    logger,
                    reader,
                    transactionInfo,
                    config,
                    translations,
                    responseParser,
                    readerInfo,
                    reporter,
                    shouldSupportFastContactlessFlow
                )
            // The URL depends on both the payment method and the reader model.
            config.networkClient.request(config.method.paymentUrl(readerInfo.model), requestBody, callback)
        }

        /**
         * Both observers deliver on the given events loop, so the handlers and the userConfig
         * field are touched on that loop.
         */
        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
            userConfigState.addObserver(userConfigObserver, eventsLoop)
        }

        /**
         * Removes both subscriptions; no further states or config updates reach this observer
         * afterwards.
         */
        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
            userConfigState.removeObserver(userConfigObserver)
        }

        /**
         * Handles the backend reply to one authorization request and converts every outcome into
         * exactly one reader command. For the fast-contactless case it may first issue a recovery
         * request.
         */
        class ResponseCallback(
            private val logger: Log,
            private val reader: Reader,
            private val transaction: TransactionInfo,
            private val config: TransactionConfig,
            private val translations: Translations,
            private val responseParser: ResponseParser,
            private val readerInfo: CardReaderInfo,
            private val reporter: TransactionAnalyticsReporter,
            private val fastContactlessEnabled: Boolean = false,
        ) : NetworkClient.Callback {

            /**
             * Any failure on a transaction already marked canceled is reported as canceled by the
             * reader instead of the original reason.
             */
            private fun failureReason(original: TransactionFailureReason) =
                if (transaction.isCanceled) CanceledByReader(translations) else original

            /**
             * Sends a network failure for this transaction. sendAbort is true on the recovery
             * paths and false on a plain request failure.
             */
            private fun handleCallbackFailure(sendAbort: Boolean = false) {
                reader.command(
                    Failed(
                        transaction.id,
                        failureReason(NetworkError(translations)),
                        sendAbort
                    )
                )
            }

            /**
             * The parameter shadows the field of the same name. It only decides the third argument
             * of Failed when response processing throws IOException. Recovery passes true here
             * even if the field was set differently.
             */
            private fun handleCallbackResponse(response: NetworkClient.Response, fastContactlessEnabled: Boolean = false) {
                try {
                    if (response.isSuccessful()) {
                        val body = response.body()
                        logger.d("App <- Backend $body")

                        // A null or empty body fails with EmptyResponse before any parsing is
                        // attempted.
                        if (body.isNullOrEmpty()) {
                            reader.command(
                                Failed(
                                    transaction.id,
                                    failureReason(
                                        EmptyResponse(
                                            translations
                                        )
                                    )
                                )
                            )
                            return
                        }
                        // The status checked below comes from the parsed body, not the HTTP code;
                        // a successful HTTP reply can still carry a non-200 status.
                        val genericResponse = responseParser.parse(body)
                        when (genericResponse.status) {
                            200 -> {
                                // A 200 status without a payload fails with EmptyPayload.
                                if (!genericResponse.hasPayload) {
                                    reader.command(
                                        Failed(
                                            transaction.id,
                                            failureReason(
                                                EmptyPayload(
                                                    translations
                                                )
                                            )
                                        )
                                    )
                                    return
                                }
                                val payload = genericResponse.toTransactionPayload()
                                logger.d("Processing new protocol state: ${payload.state}")
                                when (payload.state) {
                                    "ISSUE_READER_COMMAND" -> {

                                        // The command context replaces the config's context, and
                                        // the local config shadows the field for this Batch only.
                                        genericResponse.toTransactionCommandsPayload().let {
                                            val config = config.mutate(it.context)
                                            // An "op" context must carry at most one command. More
                                            // than one throws AssertionError, which the
                                            // IOException handler does not catch.
                                            if (it.context == "op" && it.commands.size > 1) {
                                                throw AssertionError("Online pin context should have only one command")
                                            }

                                            reader.command(
                                                Batch(
                                                    transaction.id,
                                                    it.commands,
                                                    config
                                                )
                                            )
                                        }
                                    }

                                    "COMMUNICATION_FINISHED"     -> {
                                        // An approval here throws AssertionError, so this manager
                                        // only accepts declines in this state.
                                        when (val result = payload.result) {
                                            "TRANSACTION_APPROVED" -> {
                                                throw AssertionError("State $result is not supported by this state manager")
                                            }
                                            else                 -> {
                                                genericResponse.toTransactionDeclinedPayload().let {
                                                    val title = translations.translate(
                                                        Translations.LocaleSource.Device,
                                                        it.title.orEmpty()
                                                    )
                                                    val description = translations.translate(
                                                        Translations.LocaleSource.Device,
                                                        it.description.orEmpty()
                                                    )
                                                    // As in the fast-contactless decline path, a
                                                    // canceled transaction becomes CanceledByBackend and
                                                    // anything else a BackendError. failureReason is not
                                                    // applied here.
                                                    val reason: TransactionFailureReason = when {
                                                        transaction.isCanceled -> CanceledByBackend(
                                                            title = title,
                                                            description = description,
                                                            errorCode = result,
                                                            errorUid = it.transactionId
                                                        )
                                                        else -> BackendError(
                                                            title = title,
                                                            description = description,
                                                            errorCode = result,
                                                            errorUid = it.transactionId
                                                        )
                                                    }
                                                    reader.command(
                                                        Failed(
                                                            transaction.id,
                                                            reason
                                                        )
                                                    )
                                                }
                                            }
                                        }

                                    }

                                    "ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED" -> {
                                        // Commands and the final result arrive together. The batch
                                        // carries either the approved payload or the declined
                                        // payload, keyed on whether the result is
                                        // TRANSACTION_APPROVED. Unlike ISSUE_READER_COMMAND, the
                                        // config is used unchanged.
                                        genericResponse.toTransactionCommandAndFinishedPayload()
                                            .let {
                                                if (payload.result == "TRANSACTION_APPROVED") {
                                                    reader.command(
                                                        Batch(
                                                            transaction.id,
                                                            it.commands,
                                                            config,
                                                            genericResponse.toTransactionApprovedPayload()
                                                        )
                                                    )
                                                } else {
                                                    reader.command(
                                                        Batch(
                                                            transaction.id,
                                                            it.commands,
                                                            config,
                                                            declinedPayload = genericResponse.toTransactionDeclinedPayload()
                                                        )
                                                    )
                                                }
                                            }
                                    }

                                    else                                            -> {
                                        // Any protocol state not listed above fails with
                                        // UnsupportedConversation.
                                        reader.command(
                                            Failed(
                                                transaction.id,
                                                failureReason(
                                                    UnsupportedConversation(
                                                        translations
                                                    )
                                                )
                                            )
                                        )
                                    }
                                }
                            }
                            else -> {
                                // Any non-200 body status becomes a BackendError without a
                                // message.
                                reader.command(
                                    Failed(
                                        transaction.id,
                                        failureReason(
                                            BackendError(
                                                translations,
                                                null
                                            )
                                        )
                                    )
                                )

                                // server errors invalidate the session url
                                if (genericResponse.status in 500..599) {
                                    // Only body statuses from 500 through 599 also invalidate the
                                    // response URL; for example, a 503 does and a 404 does not.
                                    response.invalidateUrl()
                                }
                            }
                        }
                    } else {
                        // Non-successful HTTP replies are only logged by code, and their body is
                        // not read.
                        logger.d("App <- Backend http code: ${response.code}")
                        // A 401 is always reported as AuthRequired, bypassing failureReason, so
                        // even a canceled transaction reports it this way.
                        if (response.code == 401) {
                            reader.command(
                                Failed(
                                    transaction.id,
                                    AuthRequired(translations)
                                )
                            )
                        } else {
                            reader.command(
                                Failed(
                                    transaction.id,
                                    failureReason(BackendError(
                                        translations,
                                        null
                                    ))
                                )
                            )
                        }
                    }
                } catch (e: IOException) {
                    // Reading or parsing the body failed. The transaction fails with a network
                    // error, and the abort flag follows fastContactlessEnabled.
                    logger.e("Response processing failed", e)
                    reader.command(
                        Failed(
                            transaction.id,
                            failureReason(
                                NetworkError(
                                    translations
                                )
                            ),
                            fastContactlessEnabled
                        )
                    )
                }
            }

            /**
             * Asks the backend for the final result of a fast-contactless transaction whose
             * request failed in transit, identified by the network client's local session id.
             */
            private fun recoverTx() {
                val clientSessionId = config.networkClient.localClientSessionId

                // Without a session id there is nothing to recover, so the transaction fails with
                // sendAbort set.
                if (clientSessionId == null) {
                    logger.e("client-session-id not found")
                    handleCallbackFailure(true)
                    return
                }

                val parameters = mapOf(
                    "sessionId" to clientSessionId,
                    "emvProtocolFeature" to "ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED"
                )

                // The recovery request names the same combined protocol feature, so its reply can
                // be handled by handleCallbackResponse.
                config.networkClient.request("cardpayment/approved", parameters,
                    object : NetworkClient.Callback {
                        // Analytics is recorded with no response before the transaction fails with
                        // abort.
                        override fun onFailure(e: IOException) {
                            logger.e("Recover Tx request failed", e)
                            trackRecoverTxRequestStatus(clientSessionId)
                            handleCallbackFailure(true)
                        }

                        override fun onResponse(response: NetworkClient.Response) {
                            logger.d("App <- Backend http code: ${response.code}")
                            trackRecoverTxRequestStatus(clientSessionId, response)

                            // Only HTTP 200 is processed further, and it is processed as a
                            // fast-contactless reply. Every other code fails with abort.
                            if (response.code == 200) {
                                handleCallbackResponse(response, true)
                            } else {
                                handleCallbackFailure(true)
                            }
                        }
                    })
            }

            /**
             * Reports the recovery outcome. hasResponse tells network failures apart from answered
             * requests. The status is the parsed payload result, or null when there was no body or
             * it could not be parsed.
             */
            private fun trackRecoverTxRequestStatus(clientSessionId: String, response: NetworkClient.Response? = null) {
                val hasResponse = response != null

                val processedResponse = response?.let {
                    try {
                        // Parse errors are swallowed here so that reporting never fails the
                        // recovery flow itself.
                        it.body()?.let { body -> responseParser.parse(body) }
                    } catch (e: IOException) {
                        null
                    }
                }

                val status = processedResponse?.toTransactionPayload()?.result

                reporter.report(
                    RecoverTransactionResult(
                        clientSessionId,
                        hasResponse,
                        status
                    )
                )
            }


            /**
             * Every request failure is logged first.
             */
            override fun onFailure(e: IOException) {
                logger.e("Request failed", e)
                // With fast contactless on, the transaction outcome may already exist on the
                // backend, so recovery is tried before failing.
                if (fastContactlessEnabled) {
                    // ask the backend for the outcome of the interrupted fast contactless transaction
                    recoverTx()
                } else {
                    // Without fast contactless the transaction fails at once, without asking the
                    // reader to abort.
                    handleCallbackFailure(false)

                }
            }

            /**
             * Uses the fastContactlessEnabled value the callback was built with.
             */
            override fun onResponse(response: NetworkClient.Response) {
                handleCallbackResponse(response, fastContactlessEnabled)
            }
        }
    }
}
