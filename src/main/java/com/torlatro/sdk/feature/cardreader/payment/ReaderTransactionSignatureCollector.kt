/*
 * Watches each registered card reader's state and runs signature collection for its transactions.
 * A Collecting state starts a three-minute timeout, Collected sends the signature to the backend,
 * and Canceled fails the transaction. The collector keeps one ReaderStateObserver per tag in a map
 * guarded by its own lock, and subscribes or unsubscribes that observer outside the lock. Each
 * observer keeps the ids of pending transactions in a concurrent set. The timeout, the collected
 * path and the canceled path each remove the id, and whichever removes it first decides whether
 * the timeout still fails the transaction. Backend replies arrive in ResponseCallback, which turns
 * the reply into a Failed or Approved command on the reader.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.network.SignatureRequest
import com.torlatro.sdk.feature.cardreader.payment.network.toSignaturePayload
import com.torlatro.sdk.feature.cardreader.payment.network.updateCardPaymentUUID
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform

import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class ReaderTransactionSignatureCollector(
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {
    /**
     * Observers keyed by reader tag. This is a plain map, so forget and register both read and
     * change it only inside synchronized(this).
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        // The entry is removed under the lock, but unregister runs after the lock is released, so
        // the reader's state is not touched while this collector's monitor is held. Forgetting an
        // unknown tag does nothing.
        val observer: ReaderStateObserver? = synchronized(this) { observers.remove(tag) }
        observer?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val stateObserver: ReaderStateObserver? = synchronized(this) {
            // A repeated tag throws AssertionError rather than replacing the observer that is
            // already subscribed, and the map is left unchanged.
            if (tag in observers) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderStateObserver(
                tag, reader, networkModule, appInfo, platform, locationInfo, translations, eventsLoop
            ).also {
                observers[tag] = it
            }
        }
        // The block either returns the new observer or throws, so this subscribes it after the
        // lock is released, as forget does when it unsubscribes.
        stateObserver?.register()
    }

    /**
     * Per-reader worker that turns the reader's signature states into timers, backend requests and
     * Failed or Approved commands. responseParser defaults to ResponseParser.create() and can be
     * passed in to parse replies.
     */
    class ReaderStateObserver(
        private val tag: String,
        private val reader: Reader,
        private val networkModule: NetworkModule,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val translations: Translations,
        private val eventsLoop: EventsLoop,
        private val responseParser: ResponseParser = ResponseParser.create()
    ) {
        sealed class State(val isAuthorized: Boolean) {
            class AuthorizationState(isAuthorized: Boolean) : State(isAuthorized)
        }

        private val logger = Log.readerSignatureCollector.get(tag)
        /**
         * Transactions whose signature is still pending. The set is thread-safe because the
         * scheduled timeout and the state reducers each add or remove ids.
         */
        private val awaitingSignature: MutableSet<UUID> = ConcurrentHashMap.newKeySet()
        /**
         * Sends only the three signature-collector states to their reduce overloads; a when
         * statement with no else branch ignores every other reader state.
         */
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(value: ReaderState) {
                when (value) {
                    is TransactionSignatureCollectorState.Collecting -> reduce(value)
                    is TransactionSignatureCollectorState.Collected -> reduce(value)
                    is TransactionSignatureCollectorState.Canceled -> reduce(value)
                }
            }
        }

        /**
         * Subscribes to reader state with callbacks delivered through eventsLoop. The collector
         * calls unregister from forget to undo this.
         */
        fun register() = reader.state.addObserver(readerStateObserver, eventsLoop)
        fun unregister() = reader.state.removeObserver(readerStateObserver)

        // Fails the transaction if the signature is not collected within the interval
        private fun reduce(readerState: TransactionSignatureCollectorState.Collecting) {
            // Timer key for this transaction. For example, reader tag "r1" gives
            // "signature_timeout_r1" followed by the transaction UUID. This local shadows the
            // observer's tag field.
            val tag = SIGNATURE_TAG_PREFIX + tag + readerState.transaction.id
            // After INTERVAL_M (3) minutes, the transaction fails with SignatureTimeout unless
            // the signature was collected or canceled first.
            awaitingSignature.add(readerState.transaction.id)
            eventsLoop.schedule(tag, INTERVAL_M, TimeUnit.MINUTES) {
                // remove returns false when Collected or Canceled already took the id, so a stale
                // timer exits without failing a transaction that has already finished.
                if (!awaitingSignature.remove(readerState.transaction.id)) return@schedule
                reader.command(
                    TransactionSignatureCollectorReaderCommand.Failed(
                        transactionId = readerState.transaction.id,
                        reason = TransactionFailureReason.SignatureTimeout(translations)
                    )
                )
            }
        }

        private fun reduce(readerState: TransactionSignatureCollectorState.Collected) {
            // Clearing the id first disarms the pending timeout, even when the request below is
            // skipped or fails.
            awaitingSignature.remove(readerState.transaction.id)
            // A signature detached from the reader stops here, and no request or command is issued
            // for it.
            if (readerState.isDetachedFromReader) return
            val connection = networkModule.connection
            // With no connection the transaction fails at once with NetworkError, and no request
            // is built.
            if (connection is Connection.Disconnected) {
                reader.command(
                    TransactionSignatureCollectorReaderCommand.Failed(
                        readerState.transaction.id, TransactionFailureReason.NetworkError(translations)
                    )
                )
                return
            }
            sendRequest(
                readerState.info,
                readerState.signature,
                readerState.transaction,
                readerState.transactionConfig,
                readerState.payload
            )
        }

        private fun reduce(readerState: TransactionSignatureCollectorState.Canceled) {
            // Canceling also disarms the timeout, then fails the transaction with
            // SignatureCanceled.
            awaitingSignature.remove(readerState.transaction.id)
            reader.command(
                TransactionSignatureCollectorReaderCommand.Failed(
                    readerState.transaction.id,
                    TransactionFailureReason.SignatureCanceled(translations)
                )
            )
        }

        private fun sendRequest(
            readerInfo: CardReaderInfo,
            signature: Signature,
            transactionInfo: TransactionInfo,
            transactionConfig: TransactionConfig,
            payload: TransactionApprovedPayload
        ) {
            // The request carries app, platform and last known location data, the transaction's
            // reference and local id, the signature, and the reader identifier derived from model
            // and capabilities. protocolState is a fixed string.
            val request = SignatureRequest
                .create(appInfo, platform.info, locationInfo.lastKnown)
                .reference(transactionInfo.reference)
                .localId(transactionInfo.id)
                .signature(signature)
                .identifier(readerInfo.model.identifier(readerInfo.capabilities))
                .protocolState("READY_TO_ISSUE_COMMAND")
                .build()

            logger.d("App -> Backend $request")

            // signatureUrl throws AssertionError for any model other than the four Datecs ones, so
            // an unsupported reader fails here, before any network call.
            val url = readerInfo.model.signatureUrl

            // The request goes through the transaction's own network client, not networkModule.
            // The reply arrives asynchronously in ResponseCallback.
            transactionConfig.networkClient.request(
                path = url,
                json = request,
                callback = ResponseCallback(
                    transactionInfo.id, logger, reader, responseParser, translations, payload
                )
            )
        }

        /**
         * Maps one signature reply to a reader command for transaction id. basePayload is the
         * approved payload that a successful reply amends.
         */
        class ResponseCallback(
            private val id: UUID,
            private val logger: Log,
            private val reader: Reader,
            private val responseParser: ResponseParser,
            private val translations: Translations,
            private val basePayload: TransactionApprovedPayload
        ) : NetworkClient.Callback {
            /**
             * A transport failure with no HTTP reply is reported as NetworkError.
             */
            override fun onFailure(throwable: IOException) {
                logger.e("Request failed", throwable)
                reader.command(
                    TransactionSignatureCollectorReaderCommand.Failed(
                        id, TransactionFailureReason.NetworkError(translations)
                    )
                )
            }

            override fun onResponse(response: NetworkClient.Response) {
                try {
                    if (!response.isSuccessful()) {
                        logger.d("App <- Backend http code: ${response.code}")
                        // HTTP 401 becomes AuthRequired; any other code that isSuccessful rejects
                        // becomes BackendError with no details.
                        if (response.code == 401) {
                            reader.command(
                                TransactionSignatureCollectorReaderCommand.Failed(
                                    id, TransactionFailureReason.AuthRequired(translations)
                                )
                            )
                        } else {
                            reader.command(
                                TransactionSignatureCollectorReaderCommand.Failed(
                                    id, TransactionFailureReason.BackendError(translations, null)
                                )
                            )
                        }
                        return
                    }

                    val body = response.body()
                    logger.d("App <- Backend $body")
                    // A null or empty body fails with EmptyResponse before parsing, so the parser
                    // is only given text.
                    if (body.isNullOrEmpty()) {
                        reader.command(
                            TransactionSignatureCollectorReaderCommand.Failed(
                                id, TransactionFailureReason.EmptyResponse(translations)
                            )
                        )
                        return
                    }

                    // Any IOException thrown while reading or parsing lands in the catch below and
                    // is reported as NetworkError.
                    val parsed: Response = responseParser.parse(body)

                    // The parsed reply has its own status apart from the HTTP code. For example,
                    // an HTTP 200 reply whose status is 503 still fails here with BackendError.
                    if (parsed.status != 200) {
                        reader.command(
                            TransactionSignatureCollectorReaderCommand.Failed(
                                id, TransactionFailureReason.BackendError(translations, null)
                            )
                        )
                        // Only statuses from 500 through 599 inclusive also call invalidateUrl,
                        // after the Failed command is sent; other non-200 statuses do not.
                        if (parsed.status in 500..599) {
                            response.invalidateUrl()
                        }
                        return
                    }

                    if (!parsed.hasPayload) {
                        reader.command(
                            TransactionSignatureCollectorReaderCommand.Failed(
                                id, TransactionFailureReason.EmptyPayload(translations)
                            )
                        )
                        return
                    }

                    // The reply's card payment UUID is copied into the approved payload, and the
                    // transaction is approved under the same id.
                    val signature = parsed.toSignaturePayload()

                    val payload = basePayload.updateCardPaymentUUID(signature.cardPaymentUUID)

                    reader.command(TransactionReaderCommands.Approved(id, payload))
                } catch (exception: IOException) {
                    logger.e("Response processing failed", exception)
                    reader.command(
                        TransactionSignatureCollectorReaderCommand.Failed(
                            id, TransactionFailureReason.NetworkError(translations)
                        )
                    )
                }
            }
        }
    }
}
