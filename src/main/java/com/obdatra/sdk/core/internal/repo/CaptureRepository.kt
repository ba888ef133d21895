/*
 * Runs a HIPS capture on the io scheduler. It reads the stored device address, loads that device's
 * terminal settings and calls captureEmvPayment synchronously. The stream emits CaptureInProgress,
 * then one CaptureTransaction built through HipsTransactionResultMapper, then completes. Server
 * declines, API failures and exceptions raised during the call become transaction results with sdk
 * codes 70, 71 and 72. Errors outside that path, such as a failing store or DAO read, reach
 * onErrorReturn. There they are turned into a CaptureResult.Failure, so subscribers see a value
 * instead of an error.
 */
package com.obdatra.sdk.core.internal.repo

import android.content.res.Resources

import com.obdatra.sdk.core.R
import com.obdatra.sdk.core.internal.InternalReasonCode
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.database.dao.TerminalSettingsDao
import com.obdatra.sdk.core.internal.ext.reportException
import com.obdatra.sdk.core.internal.ext.toPath
import com.obdatra.sdk.core.internal.mapper.HipsTransactionResultMapper
import com.obdatra.sdk.core.internal.model.AmountResult
import com.obdatra.sdk.core.internal.model.CaptureBundle
import com.obdatra.sdk.core.internal.model.CaptureResult
import com.obdatra.sdk.core.internal.model.HipsEmvPaymentResponse
import com.obdatra.sdk.core.internal.model.HipsEmvUpdateRequestBody
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.HipsNetworkError
import com.obdatra.sdk.core.internal.model.HipsTransactionResponseResult
import com.obdatra.sdk.core.internal.model.TerminalSettings
import com.obdatra.sdk.core.internal.result.HipsApiResponse
import com.obdatra.sdk.core.internal.result.HipsUiTransaction
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.terminal.device.DeviceStore
import com.obdatra.sdk.core.internal.terminal.device.Store
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.core.internal.types.HipsEmvPaymentStatus
import com.obdatra.sdk.core.internal.types.HipsResultResponder
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest
import com.obdatra.sdk.hips.common.model.SourceMethod
import com.obdatra.sdk.hips.common.model.TransactionType

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

internal class CaptureRepository(
    private val hipsDataSource: HipsDataSource,
    private val terminalSettingsDao: TerminalSettingsDao,
    private val deviceStore: Store<DeviceStore.Load>,
    private val appResources: Resources,
    private val schedulerProvider: SchedulerProvider,
    private val logger: Logger,
) : CaptureDataSource {

    private val logTag = "CaptureRepository"

    override fun startCaptureTransaction(
        hipsCaptureRequest: HipsTransactionRequest.Capture
    ): Observable<CaptureResult> {
        // The work inside create runs on the io thread chosen by subscribeOn below, because the
        // DAO and the data source calls are blocking.
        return Observable.create<CaptureResult> { emitter ->
            try {
                logger.log(logTag, "startCaptureTransaction initializing.. ")
                val storedDeviceAddress = deviceStore.load().storedDeviceAddress
                // A device with no saved settings falls back to TerminalSettings.EMPTY instead of
                // failing the capture.
                val settings = terminalSettingsDao.getSettings(storedDeviceAddress)?.map() ?: TerminalSettings.EMPTY
                val deviceAddressPath = storedDeviceAddress.toPath()

                performCapture(hipsCaptureRequest, deviceAddressPath, settings, emitter)
                // Completes after performCapture has emitted its results; performCapture handles
                // its own exceptions, so this runs unless building the fallback result also
                // throws.
                emitter.onComplete()
            }
            catch (e: Exception) {
                logger.log(logTag, "startCaptureTransaction interrupted.. ")
                // onError is skipped after disposal; RxJava would otherwise route the error to its
                // global error handler as undeliverable.
                when {
                    !emitter.isDisposed -> emitter.onError(e)
                }
            }
        }
            .subscribeOn(schedulerProvider.io())
            .onErrorReturn { throwable ->
                when (throwable) {
                    is HipsException -> CaptureResult.Failure(HipsUiTransaction.Result.Failed(throwable))
                    else -> {
                        // A HipsException passes through as is. Any other throwable is reported
                        // under CAPTURE_FAILURE and wrapped as UNEXPECTED_ERROR with a localized
                        // message.
                        throwable.reportException(InternalReasonCode.CAPTURE_FAILURE)

                        CaptureResult.Failure(
                            HipsUiTransaction.Result.Failed(
                                HipsException(
                                    hipsDeclineErrorCode = HipsDeclineErrorCode.UNEXPECTED_ERROR,
                                    errorMessage = appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                                    internalContext = InternalReasonCode.CAPTURE_FAILURE,
                                    e = throwable
                                )
                            )
                        )
                    }
                }
            }
    }

    /**
     * Emits CaptureInProgress and then exactly one CaptureTransaction. That transaction describes
     * a server success or decline (70), an API failure (71) or a thrown exception (72).
     */
    private fun performCapture(
        hipsCaptureRequest: HipsTransactionRequest.Capture,
        deviceAddressPath: String,
        settings: TerminalSettings,
        emitter: ObservableEmitter<CaptureResult>
    ) {
        try {
            emitter.onNext(CaptureResult.CaptureInProgress)
            val transactionId = hipsCaptureRequest.transactionId
            // A zero amount is sent as null, the same as an absent amount: 0 becomes null, while
            // 1500 stays 1500.
            val amountInCents = hipsCaptureRequest.amountInCents.takeIf { it != 0 }
            val requestData = HipsEmvUpdateRequestBody(payment_id = transactionId, amount = amountInCents)

            // The blocking call's result is either Success, holding the payment response, or
            // Failure, holding an error.
            when (val response = hipsDataSource.captureEmvPayment(requestData, deviceAddressPath)) {

                is HipsApiResponse.Success -> {
                    // On success, the amount and currency come from the server response, not from
                    // the request; VAT, tip and cashback are always 0 for a capture.
                    val captureBundle = CaptureBundle(
                        hipsCaptureRequest = hipsCaptureRequest,
                        terminalSettings = settings,
                        currency = response.result.amount_currency,
                        netAmount = response.result.amount,
                        vatAmount = 0,
                        tipAmount = 0,
                        cashbackAmount = 0
                    )

                    // A null decline_reason is treated as not declined, so an approved capture
                    // carries the NOT_DECLINED reason as its error code.
                    emitResult(
                        captureBundle = captureBundle,
                        response.result,
                        errorType = response.result.decline_reason ?: HipsDeclineErrorCode.NOT_DECLINED.reason,
                        errorMessage = "",
                        reportCode = 70,
                        emitter = emitter
                    )
                }

                is HipsApiResponse.Failure -> {
                    // With no server amount available, the bundle reports the requested amount (0
                    // if none) and "-" as currency.
                    val captureBundle = CaptureBundle(
                        hipsCaptureRequest = hipsCaptureRequest,
                        terminalSettings = settings,
                        currency = "-",
                        netAmount = hipsCaptureRequest.amountInCents ?: 0,
                        vatAmount = 0,
                        tipAmount = 0,
                        cashbackAmount = 0
                    )

                    // If the error is not a HipsNetworkError, the cast throws and the catch below
                    // reports the capture as a communication error with code 72.
                    val error = (response.error as HipsNetworkError).error

                    // Passes null payment data, so the status is derived from a null payment
                    // status; the server's error type and message are kept.
                    emitResult(
                        captureBundle = captureBundle,
                        null,
                        errorType = error.type,
                        errorMessage = error.message,
                        reportCode = 71,
                        emitter = emitter
                    )
                }
            }
        }
        catch (exception: Exception) {

            // Any exception from the network call or the result building above ends here and still
            // produces a transaction result, not a stream error.
            val captureBundle = CaptureBundle(
                hipsCaptureRequest = hipsCaptureRequest,
                terminalSettings = settings,
                currency = "-",
                netAmount = hipsCaptureRequest.amountInCents ?: 0,
                vatAmount = 0,
                tipAmount = 0,
                cashbackAmount = 0
            )

            emitResult(
                captureBundle = captureBundle,
                emvPaymentData = null,
                errorType = HipsDeclineErrorCode.COMMUNICATION_ERROR.reason,
                errorMessage = appResources.getString(
                    R.string.hips_core_decline_error_communication_error
                ),
                reportCode = 72,
                emitter = emitter
            )
        }
    }

    /**
     * Turns a capture outcome into the UI transaction model. The payment status comes from the
     * response, or from null when there is none. The transaction is always recorded as a
     * HIPS-answered, online, non-cancelled CAPTURE with PURCHASE as the default source method.
     */
    private fun emitResult(
        captureBundle: CaptureBundle,
        emvPaymentData: HipsEmvPaymentResponse?,
        errorType: String,
        errorMessage: String,
        reportCode: Int,
        emitter: ObservableEmitter<CaptureResult>
    ) {

        val paymentStatus = emvPaymentData?.status
        val status = HipsEmvPaymentStatus.getStatus(paymentStatus)

        val hipsResultResponse = HipsTransactionResponseResult(
            hipsEmvPaymentResponse = emvPaymentData,
            emvPaymentStatus = status,
            defaultSourceMethod = SourceMethod.PURCHASE,
            isOfflineMode = false
        )

        // The amounts are copied from the bundle, so the success path reports the server amount
        // and the failure paths report the requested amount.
        val hipsTransactionResult = HipsTransactionResultMapper.map(
            amountResult = AmountResult(
                grossAmount = captureBundle.grossAmount,
                tipAmount = captureBundle.tipAmount,
                cashbackAmount = captureBundle.cashbackAmount,
                taxVat = captureBundle.vatAmount,
                currencyCode = captureBundle.currency
            ),
            hipsTransactionResponseResult = hipsResultResponse,
            resultResponder = HipsResultResponder.HIPS,
            terminalSettings = captureBundle.terminalSettings,
            transactionType = TransactionType.CAPTURE,
            isStoreOfflineSuccess = false,
            isTransactionCancelled = false,
            isTestMode = captureBundle.hipsCaptureRequest.isTestMode,
            errorCode = errorType,
            errorMessage = errorMessage,
            sdkCode = reportCode
        )

        // This is the only place a CaptureTransaction is emitted, once per performCapture run.
        emitter.onNext(CaptureResult.CaptureTransaction(HipsUiTransaction.Result.Transaction(hipsTransactionResult)))
    }
}
