/*
 * Runs a payment as one Observable of PaymentResult steps on the io scheduler. startPayment
 * connects, takes the tip, loops readCard until the card steps stop asking for a restart and hands
 * the card's response to authorise. authorise posts it, lets the card answer the server's TLV and
 * patches the payment. The card steps object is replaced at the start of each payment, and
 * finishPaymentSession aborts and clears that same instance. startPayment never disconnects, so
 * finishPaymentSession must follow it to close the connection through the same connector. Failures
 * in startPayment arrive as a Failure item, not as an error.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

import android.content.res.Resources
import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.api.executor.MiuraManager
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.core.R
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.bluetooth.Device
import com.obdatra.sdk.core.internal.database.dao.OfflineBatchDao
import com.obdatra.sdk.core.internal.database.dao.ReversalTransactionsDao
import com.obdatra.sdk.core.internal.ext.toPath
import com.obdatra.sdk.core.internal.mapper.HipsTransactionResultMapper
import com.obdatra.sdk.core.internal.model.AmountResult
import com.obdatra.sdk.core.internal.model.Currency
import com.obdatra.sdk.core.internal.model.HipsEmvPaymentRequestBody
import com.obdatra.sdk.core.internal.model.HipsEmvPaymentResponse
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.HipsNetworkError
import com.obdatra.sdk.core.internal.model.HipsTransactionResponseResult
import com.obdatra.sdk.core.internal.model.PaymentBundle
import com.obdatra.sdk.core.internal.model.ReversalTransactionsLocal
import com.obdatra.sdk.core.internal.model.TerminalSettings
import com.obdatra.sdk.core.internal.repo.HipsDataSource
import com.obdatra.sdk.core.internal.result.HipsApiResponse
import com.obdatra.sdk.core.internal.result.HipsUiTransaction
import com.obdatra.sdk.core.internal.result.PaymentResult
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.RxConnector
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.core.internal.types.HipsEmvPaymentStatus
import com.obdatra.sdk.core.internal.types.HipsResultResponder
import com.obdatra.sdk.core.internal.types.HipsReversalReason
import com.obdatra.sdk.core.internal.types.PosEntryMode
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest
import com.obdatra.sdk.hips.common.model.SourceMethod
import com.obdatra.sdk.hips.core.model.TipResult
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.UUID

/**
 * Runs one card payment on a Miura terminal: connect, tip on the PIN pad when the terminal
 * settings ask for it, the card steps (contactless, chip, swipe), the online authorisation with
 * the payment server (POST payments/emv), the card's answer to it (continueTransaction) and the
 * final update of the payment (PATCH payments/emv); an authorisation whose end the server could not
 * be told is stored for reversal. finishPaymentSession ends the session.
 */
internal class RxMiuraPaymentFlow(
    device: Device,
    private val miuraManager: MiuraManager,
    private val hipsLoyaltyDataSource: HipsDataSource,
    private val offlineBatchDao: OfflineBatchDao,
    private val reversalTransactionsDao: ReversalTransactionsDao,
    private val schedulerProvider: SchedulerProvider,
    private val logger: Logger,
    private val resources: Resources,
) {
    private val tag = "RxMiuraPaymentFlow"
    private val interfaceType = InterfaceType.MPI
    /**
     * Computed once from the terminal address and used as the path of both the POST and the PATCH
     * of every payment.
     */
    private val deviceAddressPath = device.address.toPath()
    private val connector = RxConnector<PaymentResult>(device, miuraManager, resources, logger)
    /** The card steps of the current payment: each payment gets its own, as an abort is final for it. */
    private var emvTransactionStep = MiuraEmvTransactionStep(interfaceType, logger)

    fun startPayment(
        hipsPaymentRequest: HipsTransactionRequest.Payment,
        currency: Currency,
        terminalSettings: TerminalSettings,
    ): Observable<PaymentResult> {
        return Observable.create<PaymentResult> { emitter ->
            try {
                // Replacing the step here gives each payment its own, and finishPaymentSession
                // later works on this same instance.
                emvTransactionStep = MiuraEmvTransactionStep(interfaceType, logger)
                emitter.onNext(PaymentResult.Connecting)
                connector.connect(PAYMENT_SESSION_TIMEOUT, emitter) { result ->
                    emitter.onNext(PaymentResult.OnConnectionResult(result))
                }.takeIf { it } ?: throw HipsException(
                    HipsDeclineErrorCode.TERMINAL_COMMUNICATION_ERROR,
                    resources.getString(R.string.hips_core_decline_error_terminal_connection_error),
                    120
                )
                emitter.onNext(PaymentResult.Connected)
                val client = miuraManager.mpiClient ?: throw HipsException(
                    HipsDeclineErrorCode.TECHNICAL_ERROR,
                    resources.getString(R.string.hips_core_decline_error_technical_error),
                    121
                )

                val tipResult = askForTip(hipsPaymentRequest, currency, terminalSettings, client, emitter)
                // A tip flow error ends the payment before any card is read.
                tipResult.error?.let { throw it }
                // The bundle carries the request, currency, settings and tip to the card steps and
                // to both server requests; its amounts later fill the result's AmountResult.
                val paymentBundle = PaymentBundle(hipsPaymentRequest, currency, terminalSettings, tipResult, null)

                val cardResponse = readCard(paymentBundle, client, emitter)
                emitter.onNext(PaymentResult.ContactingAcquirer)
                // authorise blocks through both server calls and the card's continuation, and its
                // result is the only item between ContactingAcquirer and completion.
                emitter.onNext(PaymentResult.PaymentTransaction(authorise(paymentBundle, cardResponse, client, emitter)))
                emitter.onComplete()
            } catch (e: Exception) {
                logger.log(tag, "startPayment failed: ${e.message}", e)
                emitter.tryOnError(e)
            }
        }
            .subscribeOn(schedulerProvider.io())
            .onErrorReturn { error ->
                val hipsException = error as? HipsException ?: HipsException(
                    HipsDeclineErrorCode.UNEXPECTED_ERROR,
                    resources.getString(R.string.hips_core_decline_error_unexpected_error),
                    122,
                    error
                )
                // Every failure becomes a Failure item, so subscribers see a normal completion;
                // errors that are not a HipsException are wrapped as unexpected with context 122.
                PaymentResult.Failure(HipsUiTransaction.Result.Failed(hipsException))
            }
    }

    /**
     * Asks the cardholder for a tip when the terminal settings say so; otherwise no tip.
     */
    private fun askForTip(
        hipsPaymentRequest: HipsTransactionRequest.Payment,
        currency: Currency,
        terminalSettings: TerminalSettings,
        client: MpiClient,
        emitter: ObservableEmitter<PaymentResult>,
    ): TipResult {
        // With defaultTip off, no tip prompt is shown, no tip events are emitted and an empty
        // TipResult is returned.
        if (!terminalSettings.defaultTip) return TipResult()
        emitter.onNext(PaymentResult.TipFlowStart)
        val tipFlow = MiuraTipFlow(client, interfaceType, terminalSettings, logger)
        val askForTip = tipFlow.askForTip(hipsPaymentRequest.amountInCents, TIP_TIMEOUT)
        // A declined tip prompt still emits TipFlowComplete and yields an empty TipResult.
        val tipResult = if (askForTip.didConfirmTip) {
            tipFlow.calculateTip(hipsPaymentRequest.amountInCents, currency, hipsPaymentRequest.tipFlowType, terminalSettings)
        } else {
            TipResult()
        }
        emitter.onNext(PaymentResult.TipFlowComplete)
        return tipResult
    }

    /**
     * Contactless first; the terminal may ask for another card or for the card to be inserted,
     * and the card steps are then run again in that mode.
     */
    private fun readCard(
        paymentBundle: PaymentBundle,
        client: MpiClient,
        emitter: ObservableEmitter<PaymentResult>,
    ): EmvTransactionResponse {
        // The loop starts in contactless mode. For example, RestartTransactionWithInsertCard
        // switches to chip reading and the loop repeats, a later RestartTransactionWithNewCard
        // sets UNSPECIFIED, and any other response, success or not, ends the loop. There is no
        // retry limit: the loop lasts as long as the step keeps asking for restarts.
        var posEntryMode = PosEntryMode.PROXIMITY_PAYMENT_USING_ICC
        while (true) {
            when (val response = emvTransactionStep.startTransaction(paymentBundle, posEntryMode, emitter, client)) {
                EmvTransactionResponse.RestartTransactionWithNewCard -> posEntryMode = PosEntryMode.UNSPECIFIED
                EmvTransactionResponse.RestartTransactionWithInsertCard -> posEntryMode = PosEntryMode.INTEGRATED_CIRCUIT_CARD_READ
                else -> return response
            }
        }
    }

    /**
     * Sends the card's data to the payment server. When the server answers with TLV for the card,
     * the card gets it and its final decision is sent back to the server.
     */
    private fun authorise(
        paymentBundle: PaymentBundle,
        cardResponse: EmvTransactionResponse,
        client: MpiClient,
        emitter: ObservableEmitter<PaymentResult>,
    ): HipsUiTransaction.Result.Transaction {
        val request = HipsEmvPaymentRequestBody.create(cardResponse, paymentBundle)
        // A new random UUID is made for each authorisation and passed as the first argument of the
        // POST; a failed POST throws through orThrow before the card is told anything.
        var paymentResponse = hipsLoyaltyDataSource.postEmvPayment(UUID.randomUUID().toString(), request, deviceAddressPath).orThrow()

        var finalCardResponse = cardResponse
        var cardDeclined = false
        val hipsTlv = paymentResponse.tlv
        // A mag swipe never gets the server's TLV, and a null or empty TLV skips the continuation;
        // in both cases the POST answer is final and no PATCH is sent.
        if (!hipsTlv.isNullOrEmpty() && cardResponse !is EmvTransactionResponse.MagSwipeTransaction) {
            finalCardResponse = emvTransactionStep.continueTransaction(hipsTlv, paymentBundle, cardResponse.posEntryMode, client)
            // The card's own decision counts here: any validation result other than approved marks
            // the payment declined, even when the server approved it.
            cardDeclined = TransactionValidator.validate(finalCardResponse.decodeTLV) != TransactionValidationType.TRANSACTION_APPROVED
            val patch = hipsLoyaltyDataSource.patchEmvPayment(
                HipsEmvPaymentRequestBody.create(finalCardResponse, paymentBundle),
                deviceAddressPath
            )
            if (patch is HipsApiResponse.Failure) {
                // The server holds an authorisation it was not told the end of: it is reversed at
                // the next pre-check.
                val reason = if (cardDeclined) HipsReversalReason.EMV_CARD_DECLINE else HipsReversalReason.SUSPECTED_MALFUNCTION
                // The insert must come before orThrow below, which throws for this same failure;
                // the payment still ends as an API failure, but with the reversal recorded.
                reversalTransactionsDao.insert(ReversalTransactionsLocal(paymentId = paymentResponse.id, reason = reason.reason))
                emitter.onNext(PaymentResult.ReversalTransactionStored)
            }
            // On success the PATCH answer replaces the POST answer, so its status and
            // decline_reason are the ones used below.
            paymentResponse = patch.orThrow()
        }

        // Example: the server approves but the card declines, so the status is FAILED, errorCode
        // below is DECLINED and errorMessage is whatever decline_reason the server sent, possibly
        // null.
        val status = if (cardDeclined) HipsEmvPaymentStatus.FAILED else HipsEmvPaymentStatus.getStatus(paymentResponse.status)
        val responseResult = HipsTransactionResponseResult(
            hipsEmvPaymentResponse = paymentResponse,
            emvTransactionResponse = finalCardResponse,
            emvPaymentStatus = status,
            defaultSourceMethod = SourceMethod.PURCHASE,
            isOfflineMode = false,
        )
        // Approval is checked first; a card decline gives the generic DECLINED; otherwise the
        // server's decline_reason is used, falling back to DECLINED when it is null.
        val errorCode = when {
            responseResult.isTransactionApproved() -> HipsDeclineErrorCode.NOT_DECLINED.reason
            cardDeclined -> HipsDeclineErrorCode.DECLINED.reason
            else -> paymentResponse.decline_reason ?: HipsDeclineErrorCode.DECLINED.reason
        }
        val result = HipsTransactionResultMapper.map(
            amountResult = AmountResult(
                grossAmount = paymentBundle.grossAmount,
                tipAmount = paymentBundle.tipAmount,
                cashbackAmount = paymentBundle.cashbackAmount,
                taxVat = paymentBundle.vatAmount,
                currencyCode = paymentBundle.currency.iso_code
            ),
            hipsTransactionResponseResult = responseResult,
            resultResponder = HipsResultResponder.HIPS,
            terminalSettings = paymentBundle.terminalSettings,
            transactionType = paymentBundle.hipsPaymentRequest.transactionType,
            isStoreOfflineSuccess = false,
            isTransactionCancelled = false,
            isTestMode = paymentBundle.hipsPaymentRequest.isTestMode,
            errorCode = errorCode,
            errorMessage = paymentResponse.decline_reason,
            sdkCode = null,
        )
        return HipsUiTransaction.Result.Transaction(result)
    }

    /**
     * A HipsNetworkError maps to API_ERROR and any other failure to API_CONNECTION_ERROR; both use
     * the connection error message and context 123.
     */
    private fun HipsApiResponse<HipsEmvPaymentResponse>.orThrow(): HipsEmvPaymentResponse = when (this) {
        is HipsApiResponse.Success -> result
        is HipsApiResponse.Failure -> throw HipsException(
            if (error is HipsNetworkError) HipsDeclineErrorCode.API_ERROR else HipsDeclineErrorCode.API_CONNECTION_ERROR,
            resources.getString(R.string.hips_core_decline_error_api_connection_error),
            123,
            error
        )
    }

    /**
     * Aborts the card steps only when asked and a client exists, always clears pending ones, then
     * disconnects. There is no onErrorReturn here, so an exception thrown in the block reaches the
     * subscriber as an error.
     */
    fun finishPaymentSession(shouldAbort: Boolean): Observable<PaymentResult> {
        logger.log(tag, "finishPaymentSession() shouldAbort $shouldAbort")
        return Observable.create<PaymentResult> { emitter ->
            val client = miuraManager.mpiClient
            if (shouldAbort && client != null) {
                emvTransactionStep.abortTransaction(client)
            }
            // Clears the started flag so the next payment can run on this flow.
            emvTransactionStep.abortPendingTransactions(null)
            connector.disconnect(DISCONNECTION_TIMEOUT, emitter) { connectionResult ->
                emitter.onNext(PaymentResult.OnConnectionResult(connectionResult))
            }
            emitter.onComplete()
        }.subscribeOn(schedulerProvider.io())
    }

    companion object {
        /**
         * Used as the connect timeout of startPayment, while TIP_TIMEOUT bounds the tip prompt and
         * DISCONNECTION_TIMEOUT the disconnect in finishPaymentSession.
         */
        private const val PAYMENT_SESSION_TIMEOUT = 10000L
        private const val DISCONNECTION_TIMEOUT = 5000L
        private const val TIP_TIMEOUT = 30000L
    }
}
