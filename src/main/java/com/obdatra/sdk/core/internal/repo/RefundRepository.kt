/*
 * Runs a refund as a cold RxJava stream on the IO scheduler. It loads the device address and that
 * device's terminal settings, then looks for a locally stored offline batch whose hash equals the
 * request's transaction id. With no match the refund is sent to the remote EMV refund call; with a
 * match the stored batch is refunded locally and deleted. Both paths push items through the shared
 * emitter, and their final outcomes are all built by emitRefundResult. Exceptions that escape the
 * stream become one Failure item instead of an error signal.
 */
package com.obdatra.sdk.core.internal.repo

import android.content.res.Resources

import com.obdatra.sdk.core.R
import com.obdatra.sdk.core.internal.InternalReasonCode
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.database.dao.OfflineBatchDao
import com.obdatra.sdk.core.internal.database.dao.TerminalSettingsDao
import com.obdatra.sdk.core.internal.ext.reportException
import com.obdatra.sdk.core.internal.ext.toPath
import com.obdatra.sdk.core.internal.mapper.HipsTransactionResultMapper
import com.obdatra.sdk.core.internal.model.AmountResult
import com.obdatra.sdk.core.internal.model.HipsEmvPaymentResponse
import com.obdatra.sdk.core.internal.model.HipsEmvUpdateRequestBody
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.HipsNetworkError
import com.obdatra.sdk.core.internal.model.HipsTransactionResponseResult
import com.obdatra.sdk.core.internal.model.OfflineBatchLocal
import com.obdatra.sdk.core.internal.model.RefundBundle
import com.obdatra.sdk.core.internal.model.RefundResult
import com.obdatra.sdk.core.internal.model.TerminalSettings
import com.obdatra.sdk.core.internal.model.TerminalSettingsLocal
import com.obdatra.sdk.core.internal.result.HipsApiResponse
import com.obdatra.sdk.core.internal.result.HipsUiTransaction
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.terminal.device.DeviceStore
import com.obdatra.sdk.core.internal.terminal.device.Store
import com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps.EmvTransactionResponse
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.apache.Hex
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.core.internal.types.HipsEmvPaymentStatus
import com.obdatra.sdk.core.internal.types.HipsResultResponder
import com.obdatra.sdk.core.internal.types.PosEntryMode
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest
import com.obdatra.sdk.hips.common.model.SourceMethod

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

/**
 * Keeps no mutable state between calls, so each subscription repeats the device, settings and
 * batch lookups from scratch.
 */
internal class RefundRepository(
    private val hipsDataSource: HipsDataSource,
    private val offlineBatchDao: OfflineBatchDao,
    private val terminalSettingsDao: TerminalSettingsDao,
    private val deviceStore: Store<DeviceStore.Load>,
    private val appResources: Resources,
    private val schedulerProvider: SchedulerProvider,
    private val logger: Logger,
) : RefundDataSource {

    private val logTag = "RefundRepository"

    /**
     * Nothing runs until subscription, and the work is subscribed on schedulerProvider.io(), so
     * the blocking DAO and network calls stay off the caller's thread. The stream completes after
     * the chosen path has emitted its items.
     */
    override fun startRefundTransaction(hipsRefundRequest: HipsTransactionRequest.Refund): Observable<RefundResult> {
        return Observable
            .create { emitter ->
                try {
                    logger.log(logTag, "startRefundTransaction initializing.. ")
                    // Only the second component of the loaded value is used; as the device address
                    // it keys the settings lookup and becomes the request path.
                    val (_, deviceAddress) = deviceStore.load()
                    val settingsLocal: TerminalSettingsLocal? = terminalSettingsDao.getSettings(deviceAddress)
                    // A device with no stored settings falls back to TerminalSettings.EMPTY
                    // instead of failing the refund.
                    val settings: TerminalSettings = settingsLocal?.map() ?: TerminalSettings.EMPTY

                    // Reads every stored batch and takes the first whose hash equals the
                    // transaction id; an id with no stored batch is refunded online.
                    val offlineBatch: OfflineBatchLocal? = offlineBatchDao.getBatch()
                        .find { batch -> batch.hash == hipsRefundRequest.transactionId }

                    if (offlineBatch == null) {
                        processEmvRefund(
                            refund = hipsRefundRequest,
                            deviceAddress = deviceAddress,
                            settings = settings,
                            emitter = emitter
                        )
                    } else {
                        refundOfflineBatch(
                            refund = hipsRefundRequest,
                            offlineBatch = offlineBatch,
                            settings = settings,
                            emitter = emitter
                        )
                    }

                    // Reached only when the chosen path returns normally. processEmvRefund catches
                    // its own exceptions, so the catch below mostly sees failures from the lookups
                    // or the offline path.
                    emitter.onComplete()
                } catch (e: Exception) {
                    logger.log(logTag, "startRefundTransaction interrupted.. ")
                    // Skips onError once the subscriber has disposed; RxJava would otherwise route
                    // the late error to its global error handler.
                    if (!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                }
            }
            .subscribeOn(schedulerProvider.io())
            .doOnComplete { logger.log(logTag, "startRefundTransaction completed.. ") }
            .onErrorReturn { error: Throwable ->
                if (error is HipsException) {
                    // A HipsException is kept unchanged as the failure cause.
                    RefundResult.Failure(
                        captureFailure = HipsUiTransaction.Result.Failed(hipsException = error)
                    )
                } else {
                    // Any other throwable is reported under REFUND_FAILURE and wrapped in an
                    // UNEXPECTED_ERROR HipsException that keeps it as the cause. Because
                    // onErrorReturn replaces the error, subscribers see a Failure item and then
                    // completion, never onError.
                    error.reportException(InternalReasonCode.REFUND_FAILURE)
                    RefundResult.Failure(
                        captureFailure = HipsUiTransaction.Result.Failed(
                            hipsException = HipsException(
                                hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                                errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                                internalContext = InternalReasonCode.REFUND_FAILURE,
                                e = error
                            )
                        )
                    )
                }
            }
    }

    /**
     * Sends the refund to the remote API and turns the reply into a result. Any exception inside
     * the try, including the cast in the failure branch, is turned into a COMMUNICATION_ERROR
     * result instead of being thrown.
     */
    private fun processEmvRefund(
        refund: HipsTransactionRequest.Refund,
        deviceAddress: String,
        settings: TerminalSettings,
        emitter: ObservableEmitter<RefundResult>,
    ) {
        try {
            // Progress is emitted before the network call, so subscribers see RefundInProgress
            // even when the call then fails.
            emitter.onNext(RefundResult.RefundInProgress)

            // A zero amount is sent as null, and any other value is sent as is. For example, 0
            // gives amount null and 2500 gives 2500.
            val bundle = hipsDataSource.refundEmvPayment(
                requestBody = HipsEmvUpdateRequestBody(
                    payment_id = refund.transactionId,
                    amount = refund.amountInCents.takeIf { it != 0 }
                ),
                deviceAddressPath = deviceAddress.toPath()
            )

            when (bundle) {
                is HipsApiResponse.Success -> {
                    val responseResult: HipsEmvPaymentResponse = bundle.result
                    // On success the currency and amount come from the API response, not the
                    // request; VAT is fixed at 0.
                    val refundBundle = RefundBundle(
                        hipsRefundRequest = refund,
                        terminalSettings = settings,
                        currency = responseResult.amount_currency,
                        vatAmount = 0,
                        amount = responseResult.amount
                    )
                    // The status is mapped from the response's status string, and a null
                    // decline_reason becomes the NOT_DECLINED reason.
                    emitRefundResult(
                        refundBundle = refundBundle,
                        response = responseResult,
                        status = HipsEmvPaymentStatus.getStatus(responseResult.status),
                        tlv = null,
                        offline = false,
                        reason = responseResult.decline_reason ?: HipsDeclineErrorCode.NOT_DECLINED.reason,
                        message = "",
                        logId = InternalReasonCode.REFUND_API_SUCCESS,
                        emitter = emitter
                    )
                }

                is HipsApiResponse.Failure -> {
                    // The cast expects the failure to carry a HipsNetworkError; any other error
                    // type throws ClassCastException, which the catch below reports as a
                    // communication error.
                    val error = (bundle.error as HipsNetworkError).error
                    // With no response body, the currency is "-" and the amount falls back to the
                    // requested amount, or 0 when that is null.
                    val refundBundle = RefundBundle(
                        hipsRefundRequest = refund,
                        terminalSettings = settings,
                        currency = "-",
                        vatAmount = 0,
                        amount = refund.amountInCents ?: 0
                    )
                    // The reason and message come straight from the API error body.
                    emitRefundResult(
                        refundBundle = refundBundle,
                        response = null,
                        status = HipsEmvPaymentStatus.FAILED,
                        tlv = null,
                        offline = false,
                        reason = error.type,
                        message = error.message,
                        logId = InternalReasonCode.REFUND_API_FAILURE,
                        emitter = emitter
                    )
                }
            }
        } catch (e: Exception) {
            // Uses the same fallback bundle as an API failure, but with a local
            // communication-error reason and message.
            val refundBundle = RefundBundle(
                hipsRefundRequest = refund,
                terminalSettings = settings,
                currency = "-",
                vatAmount = 0,
                amount = refund.amountInCents ?: 0
            )
            emitRefundResult(
                refundBundle = refundBundle,
                response = null,
                status = HipsEmvPaymentStatus.FAILED,
                tlv = null,
                offline = false,
                reason = HipsDeclineErrorCode.COMMUNICATION_ERROR.reason,
                message = appResources.getString(R.string.hips_core_decline_error_communication_error),
                logId = InternalReasonCode.REFUND_API_ERROR,
                emitter = emitter
            )
        }
    }

    /**
     * Refunds a batch that exists only on the device, without any network call. The stored TLV
     * travels with both the success and the failure result.
     */
    private fun refundOfflineBatch(
        refund: HipsTransactionRequest.Refund,
        offlineBatch: OfflineBatchLocal,
        settings: TerminalSettings,
        emitter: ObservableEmitter<RefundResult>,
    ) {
        // The reported amount is net plus tip plus cashback, for example 1000 + 100 + 200 = 1300.
        // The full-refund check below compares against grossAmount instead.
        val originalAmount = offlineBatch.netAmount + offlineBatch.tipAmount + offlineBatch.cashbackAmount
        val refundBundle = RefundBundle(
            hipsRefundRequest = refund,
            terminalSettings = settings,
            currency = offlineBatch.currency,
            vatAmount = offlineBatch.vatAmount,
            amount = originalAmount
        )
        // Offline batches can only be refunded in full
        if (refund.amountInCents == 0 || refund.amountInCents == offlineBatch.grossAmount) {
            // With grossAmount 1300, a request of 0 or 1300 takes this branch, while 500 goes to
            // the failure branch. The batch is deleted before the result is emitted, so a later
            // refund with the same id finds no batch and goes online.
            offlineBatchDao.delete(offlineBatch)
            emitRefundResult(
                refundBundle = refundBundle,
                response = null,
                status = HipsEmvPaymentStatus.SUCCESSFULL,
                tlv = offlineBatch.tlv,
                offline = true,
                reason = HipsDeclineErrorCode.NOT_DECLINED.reason,
                message = "",
                logId = InternalReasonCode.REFUND_OFFLINE_SUCCESS,
                emitter = emitter
            )
        } else {
            // A partial amount leaves the batch stored and reports PARTIAL_REFUND_ERROR with the
            // localized message.
            emitRefundResult(
                refundBundle = refundBundle,
                response = null,
                status = HipsEmvPaymentStatus.FAILED,
                tlv = offlineBatch.tlv,
                offline = true,
                reason = HipsDeclineErrorCode.PARTIAL_REFUND_ERROR.reason,
                message = appResources.getString(R.string.hips_core_decline_error_partial_refund_error),
                logId = InternalReasonCode.REFUND_OFFLINE_FAILURE,
                emitter = emitter
            )
        }
    }

    /**
     * Builds the one transaction result shared by every online and offline outcome. Cashback and
     * tip are always 0, so grossAmount carries the whole bundle amount: for an offline batch that
     * is the combined total computed above. The stored-offline and cancelled flags are always
     * false.
     */
    private fun emitRefundResult(
        refundBundle: RefundBundle,
        response: HipsEmvPaymentResponse?,
        status: HipsEmvPaymentStatus,
        tlv: String?,
        offline: Boolean,
        reason: String,
        message: String,
        logId: Int,
        emitter: ObservableEmitter<RefundResult>,
    ) {
        // The offline flag selects both the source method and the responder: offline gives
        // REFUND_OFFLINE with the SDK responder, and online gives REFUND with HIPS.
        emitter.onNext(RefundResult.RefundTransaction(
            refundResult = HipsUiTransaction.Result.Transaction(
                hipsTransactionResult = HipsTransactionResultMapper.map(
                    amountResult = AmountResult(
                        grossAmount = refundBundle.amount,
                        cashbackAmount = 0,
                        tipAmount = 0,
                        taxVat = refundBundle.vatAmount,
                        currencyCode = refundBundle.currency
                    ),
                    hipsTransactionResponseResult = HipsTransactionResponseResult(
                        hipsEmvPaymentResponse = response,
                        emvTransactionResponse = try {
                            // Any exception while decoding the TLV hex gives a null EMV response
                            // instead of failing the whole result.
                            EmvTransactionResponse.Success(
                                tlvBytes = Hex.decodeHex(tlv?.toCharArray()),
                                posEntryMode = PosEntryMode.UNSPECIFIED
                            )
                        } catch (e: Exception) {
                            null
                        },
                        emvPaymentStatus = status,
                        defaultSourceMethod = if (offline) SourceMethod.REFUND_OFFLINE else SourceMethod.REFUND,
                        isOfflineMode = offline
                    ),
                    resultResponder = if (offline) HipsResultResponder.SDK else HipsResultResponder.HIPS,
                    terminalSettings = refundBundle.terminalSettings,
                    isStoreOfflineSuccess = false,
                    isTransactionCancelled = false,
                    isTestMode = refundBundle.hipsRefundRequest.isTestMode,
                    errorCode = reason,
                    errorMessage = message,
                    sdkCode = logId
                )
            )
        ))
    }
}
