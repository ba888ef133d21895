/*
 * Watches each registered reader and, when the reader enters Validating for a new transaction,
 * posts the reader's responses with the transaction's data to the payment URL of its method. The
 * post goes through the transaction's own network client. The answer becomes reader commands:
 * SetValidated, plus Approved when no signature is required, for an approval; Restart or Failed
 * for a decline; Failed for network and parse errors. Each reader has its own ReaderStateObserver,
 * which register creates and forget drops, and every command goes to that observer's reader.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionRequest
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.network.toTransactionPayload
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.io.IOException
import java.util.Calendar
import java.util.UUID

/**
 * Sends the reader's last answers of an authorized transaction to the backend and hands its
 * verdict back to the reader: the approval payload, a decline, or a restart when the backend
 * timed out and the transaction may be restarted.
 */
internal class ReaderTransactionValidator(
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val profile: State<UserConfig>,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
    private val reporter: TransactionAnalyticsReporter,
    private val calendarFactory: () -> Calendar,
) : ReaderStateManager {

    private val logger = Log.readerTransactionValidator

    /**
     * Keyed by device address; each observer keeps its reader so that forget can detach it.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(deviceAddress: String, model: ReaderModel, reader: Reader) {
        // The check and the insert happen under one lock, so two registrations of one address
        // cannot both pass; the second one throws.
        val observer = synchronized(this) {
            if (observers.containsKey(deviceAddress)) {
                throw AssertionError("Reader with tag '$deviceAddress' already registered")
            }
            ReaderStateObserver(reader).also { observers[deviceAddress] = it }
        }
        reader.state.addObserver(observer, eventsLoop)
    }

    override fun forget(deviceAddress: String) {
        val observer = synchronized(this) { observers.remove(deviceAddress) } ?: return
        observer.reader.state.removeObserver(observer)
    }

    private inner class ReaderStateObserver(val reader: Reader) : StateObserver<ReaderState> {
        /** The transaction whose answers were sent, so a repeated state sends nothing more. */
        private var sent: UUID? = null

        /**
         * Any other state is ignored, and a Validating state with a new transaction id sends
         * again.
         */
        override fun onNext(state: ReaderState) {
            if (state is TransactionReaderStates.Validating && sent != state.transaction.id) {
                sent = state.transaction.id
                validate(state)
            }
        }

        private fun validate(state: TransactionReaderStates.Validating) {
            val transaction = state.transaction
            val config = state.transactionConfig
            // The calendar comes from calendarFactory on each request, so the time zone offset is
            // the one in effect when the request is built.
            val body = TransactionRequest.create(appInfo, platform.info, locationInfo.lastKnown)
                .amount(transaction.amount)
                .reference(transaction.reference)
                .currency(transaction.currency)
                .identifier(state.info.model.identifier(state.info.capabilities))
                .localId(transaction.id)
                .context(config.context)
                .responses(state.response)
                .descriptors(config.descriptors)
                .protocolState("RESPONSE_FROM_READER")
                .timeZoneOffset(calendarFactory().offsetInSeconds)
                // A gratuity goes with it as with the authorisation request; the approval's references carry it back.
                .apply { (transaction.gratuity as? GratuityInfo.Value)?.let { gratuityAmount(it.amount) } }
                .build()
            logger.d("App -> Backend $body")
            // The request goes through the network client and payment method carried in the
            // transaction's config, not through networkModule; the URL depends on the reader
            // model.
            config.networkClient.request(config.method.paymentUrl(state.info.model), body, object : NetworkClient.Callback {
                override fun onResponse(response: NetworkClient.Response) = onVerdict(transaction, response)

                // A transport failure becomes NetworkError, or CanceledByReader if the transaction
                // is marked canceled.
                override fun onFailure(e: IOException) {
                    logger.e("Validation request failed", e)
                    fail(transaction, TransactionFailureReason.NetworkError(translations))
                }
            })
        }

        /**
         * Every local failure passes through here. When the transaction is marked canceled, the
         * given reason is replaced by CanceledByReader, so the reader sees a cancel instead of the
         * error.
         */
        private fun fail(transaction: TransactionInfo, reason: TransactionFailureReason) {
            val failure = if (transaction.isCanceled) TransactionFailureReason.CanceledByReader(translations) else reason
            reader.command(TransactionValidatorStateReaderCommand.Failed(transaction.id, failure))
        }

        private fun onVerdict(transaction: TransactionInfo, response: NetworkClient.Response) {
            try {
                val body = response.body()
                logger.d("App <- Backend $body")
                // A non-success status, or a body that is missing or empty, ends the payment with
                // EmptyResponse before any parsing.
                if (!response.isSuccessful() || body.isNullOrEmpty()) {
                    fail(transaction, TransactionFailureReason.EmptyResponse(translations))
                    return
                }
                val generic = ResponseParser.create().parse(body)
                if (!generic.hasPayload) {
                    fail(transaction, TransactionFailureReason.EmptyPayload(translations))
                    return
                }
                // Any result other than TRANSACTION_APPROVED is read as a decline.
                val result = generic.toTransactionPayload().result
                if (result == "TRANSACTION_APPROVED") {
                    val approved = generic.toTransactionApprovedPayload()
                    // SetValidated is sent first in both cases, so the reader holds the approval
                    // payload before Approved arrives.
                    reader.command(TransactionValidatorStateReaderCommand.SetValidated(transaction.id, approved))
                    // An approval that needs no signature completes at once (a signature-required one stays Validated).
                    if (!approved.signatureRequired) reader.command(TransactionReaderCommands.Approved(transaction.id, approved))
                    return
                }
                val declined = generic.toTransactionDeclinedPayload()
                val title = translations.translate(Translations.LocaleSource.Device, declined.title.orEmpty())
                val description = translations.translate(Translations.LocaleSource.Device, declined.description.orEmpty())
                // Declines do not go through fail: a canceled transaction gets CanceledByBackend
                // instead, and it keeps the backend's text, result code and payment id.
                val reason = if (transaction.isCanceled) {
                    TransactionFailureReason.CanceledByBackend(title, description, result, declined.transactionId)
                } else {
                    TransactionFailureReason.BackendError(title, description, result, declined.transactionId)
                }
                // For example, on a transaction not marked canceled, the result
                // TRANSACTION_TIMEOUT with restartOnTimeout set restarts the transaction and
                // carries the reason. Without restartOnTimeout, the same result fails with a
                // BackendError whose error is TRANSACTION_TIMEOUT.
                if (result == "TRANSACTION_TIMEOUT" && transaction.restartOnTimeout) {
                    reader.command(TransactionValidatorStateReaderCommand.Restart(transaction, reason))
                } else {
                    reader.command(TransactionValidatorStateReaderCommand.Failed(transaction.id, reason))
                }
            } catch (e: IOException) {
                logger.e("Validation response unreadable", e)
                fail(transaction, TransactionFailureReason.UnsupportedConversation(translations))
            }
        }
    }
}
