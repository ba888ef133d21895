/*
 * Runs the operation behind an in-progress UI transaction. A Setup request holding a transaction
 * request is mapped to a refund, capture or offline batch request, and each of these starts the
 * matching HipsCore call. Requests arrive on requestObservable and are split by type into four
 * side-effect chains in init. Those chains publish screen events as each result arrives and emit
 * follow-up requests. Nothing in the chains runs until subscribe hands the merged stream to
 * publish. reduceState keeps only the latest refund result in State and passes every other request
 * through without changing it.
 */
package com.obdatra.sdk.hips.ui.internal.view.inprogress

import android.content.Context
import com.obdatra.sdk.core.HipsCore
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.ext.ignoreOnNextValues
import com.obdatra.sdk.core.internal.model.CaptureResult
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.OfflineBatchResult
import com.obdatra.sdk.core.internal.model.RefundResult
import com.obdatra.sdk.core.internal.result.HipsUiOfflineBatch
import com.obdatra.sdk.core.internal.result.HipsUiTransaction
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.internal.base.BaseInteractor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

class HipsUiInProgressInteractor(
    hipsCore: HipsCore,
    logger: Logger,
    appContext: Context,
) : BaseInteractor<HipsUiInProgressInteractor.State, HipsUiInProgressInteractor.Request, HipsUiInProgressInteractor.Event>(
    initialState = State(
        RefundResult.Idle
    ),
    stateReducer = { state, request ->
        reduceState(logger = logger, state = state, request = request)
    }) {

    // Merged side-effect stream, built once in init from the four request-type chains and only
    // handed on when subscribe is called.
    private val allSideEffects: Observable<Request>
    // region -- sub --

    init {
        // Mapping is synchronous. A supported transaction request becomes the follow-up request
        // that one of the chains below picks up by type, and any other request publishes a failure
        // event and yields Ignored.
        val sideEffectsFromSetup = requestObservable
            .ofType(Request.Setup::class.java)
            .map { request ->
                mapSetupRequest(
                    interactor = this,
                    appContext = appContext,
                    setup = request,
                )
            }

        // switchMap disposes the previous refund observable when a newer RefundTransaction
        // arrives, so only the latest refund's results reach the event and state steps. Each
        // result is published as an event first and then wrapped as RefundTransactionResult for
        // the reducer.
        val sideEffectsFromRefundTransaction = requestObservable
            .ofType(Request.RefundTransaction::class.java)
            .switchMap { request ->
                startRefund(
                    hipsCore = hipsCore,
                    transaction = request,
                )
            }
            .doOnNext { result ->
                publishRefundResult(
                    interactor = this,
                    result = result,
                )
            }
            .map { result -> refundResultToRequest(result) }

        // Same shape as the refund chain: a newer CaptureTransaction drops the older capture
        // stream. The emitted CaptureTransactionResult leaves State unchanged in reduceState, so
        // the published event is the only visible outcome.
        val sideEffectsFromCaptureTransaction = requestObservable
            .ofType(Request.CaptureTransaction::class.java)
            .switchMap { request ->
                startCapture(
                    hipsCore = hipsCore,
                    transaction = request,
                )
            }
            .doOnNext { result ->
                publishCaptureResult(
                    interactor = this,
                    result = result,
                )
            }
            .map { result -> captureResultToRequest(result) }

        // Offline batch results only surface as events. The chain ends with ignoreOnNextValues
        // typed as Request so it can be merged with the request-emitting chains.
        val sideEffectsFromOfflineBatch = requestObservable
            .ofType(Request.OfflineBatch::class.java)
            .switchMap { request ->
                startOfflineBatch(
                    hipsCore = hipsCore,
                    batch = request,
                )
            }
            .doOnNext { result ->
                publishOfflineBatchResult(
                    interactor = this,
                    result = result,
                )
            }
            .ignoreOnNextValues<Request>()

        // With mergeArray, an error from any one chain terminates the merged stream and disposes
        // the other chains.
        allSideEffects = Observable.mergeArray(
            sideEffectsFromSetup,
            sideEffectsFromRefundTransaction,
            sideEffectsFromCaptureTransaction,
            sideEffectsFromOfflineBatch,
        )
    }

    // Starts all side-effect chains. It must be called before Setup requests can lead to any
    // HipsCore call or event.
    override fun subscribe(): Disposable {
        return publish(allSideEffects)
    }

    // endregion

    // region -- models --

    data class State(
        val refundResult: RefundResult,
    )

    // One-shot results for the screen, sent through publishEvent rather than stored in State.
    sealed class Event {
        data class OnCompleted(
            val transactionResult: HipsUiTransaction.Result.Transaction
        ) : Event()

        data class OnCompletedWithFailure(
            val transactionFailure: HipsUiTransaction.Result.Failed
        ) : Event()

        data class OnOfflineBatchCompleted(
            val offlineBatchResult: HipsUiOfflineBatch.Result.Success
        ) : Event()

        data class OnOfflineBatchFailure(
            val offlineBatchFailure: HipsUiOfflineBatch.Result.Failed
        ) : Event()
    }

    // Mixes the input request (Setup), the follow-ups it is mapped to (RefundTransaction,
    // CaptureTransaction, OfflineBatch, Ignored) and the result wrappers emitted by the chains.
    sealed class Request {
        object Ignored : Request()
        object OfflineBatch : Request()

        data class Setup(
            val hipsUiTransaction: HipsUiTransaction.Request
        ) : Request()


        data class RefundTransactionResult(
            val refundResult: RefundResult
        ) : Request()

        data class CaptureTransactionResult(
            val captureResult: CaptureResult
        ) : Request()

        data class CaptureTransaction(
            val capturePaymentRequest: HipsTransactionRequest.Capture
        ) : Request()

        data class RefundTransaction(
            val refundRequest: HipsTransactionRequest.Refund
        ) : Request()

        data class UnsupportedRequestFailure(
            val errorMessage: String
        ) : Request()

        data class RefundFailure(
            val error: Throwable
        ) : Request()

        data class CaptureFailure(
            val error: Throwable
        ) : Request()
    }

    // endregion

    // region -- companion --

    companion object {

        // region -- state reducer --
        internal fun reduceState(
            logger: Logger,
            state: State,
            request: Request,
        ): State {
            // Logs the simple class name of every request that reaches the reducer, including ones
            // that leave the state unchanged.
            logger.log(tag = "HipsUiInProgressInteractor", message = "new request: ${request::class.java.simpleName}")
            // Only refund results are kept. For example, State(Idle) becomes State(r) after
            // RefundTransactionResult(r), and a later result replaces r. All other requests return
            // the same state instance.
            return when (request) {
                is Request.RefundTransactionResult -> state.copy(refundResult = request.refundResult)
                else -> state
            }
        }

        // endregion

        // region -- side effects --

        private fun mapSetupRequest(
            interactor: HipsUiInProgressInteractor,
            appContext: Context,
            setup: Request.Setup,
        ): Request {
            // Chooses by the runtime subtype of the wrapped transaction request. Refund and
            // Capture pass the same params object on, while OfflineBatch carries no parameters.
            return when (val params = setup.hipsUiTransaction.hipsTransactionRequest) {
                is HipsTransactionRequest.OfflineBatch -> Request.OfflineBatch
                is HipsTransactionRequest.Refund -> Request.RefundTransaction(params)
                is HipsTransactionRequest.Capture -> Request.CaptureTransaction(params)
                else -> {
                    // Published immediately, during the Setup mapping. It uses the
                    // default-terminal-not-found decline code with its localized message read from
                    // the application resources.
                    interactor.publishEvent(
                        Event.OnCompletedWithFailure(
                            transactionFailure = HipsUiTransaction.Result.Failed(
                                hipsException = HipsException(
                                    hipsDeclineErrorCode = HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                                    errorMessage = appContext.resources.getString(R.string.hips_sdk_ui_decline_error_default_terminal_not_found),
                                )
                            )
                        )
                    )

                    // Ignored matches none of the ofType filters in init, so no HipsCore call is
                    // started for it.
                    Request.Ignored
                }
            }
        }

        private fun startRefund(
            hipsCore: HipsCore,
            transaction: Request.RefundTransaction,
        ): Observable<RefundResult> {
            // Each RefundTransaction starts a new refundPayment stream, and the switchMap above
            // keeps only the newest one.
            return hipsCore.refundPayment(refundRequest = transaction.refundRequest)
        }

        private fun publishRefundResult(
            interactor: HipsUiInProgressInteractor,
            result: RefundResult,
        ) {
            // Only the completed-transaction and failure results produce events. Any other
            // RefundResult publishes nothing but is still turned into a RefundTransactionResult,
            // so it still replaces the stored refund result.
            when (result) {

                is RefundResult.RefundTransaction -> {
                    interactor.publishEvent(
                        Event.OnCompleted(
                            transactionResult = result.refundResult
                        )
                    )
                }

                is RefundResult.Failure -> {
                    interactor.publishEvent(
                        Event.OnCompletedWithFailure(
                            result.captureFailure
                        )
                    )
                }

                else -> {
                }
            }
        }

        /**
         * Wraps every refund result, whatever its subtype, so the reducer can store it in State.
         */
        private fun refundResultToRequest(result: RefundResult): HipsUiInProgressInteractor.Request {
            return Request.RefundTransactionResult(refundResult = result)
        }

        private fun startCapture(
            hipsCore: HipsCore,
            transaction: Request.CaptureTransaction,
        ): Observable<CaptureResult> {
            // Each CaptureTransaction starts a new capturePayment stream, and switchMap keeps only
            // the newest one.
            return hipsCore.capturePayment(captureRequest = transaction.capturePaymentRequest)
        }

        private fun publishCaptureResult(
            interactor: HipsUiInProgressInteractor,
            result: CaptureResult,
        ) {
            // A completed capture and a failed capture both map to the same OnCompleted and
            // OnCompletedWithFailure events as refunds. Other CaptureResult values publish
            // nothing.
            when (result) {

                is CaptureResult.CaptureTransaction -> {
                    interactor.publishEvent(
                        Event.OnCompleted(
                            transactionResult = result.captureResult
                        )
                    )
                }

                is CaptureResult.Failure -> {
                    interactor.publishEvent(
                        Event.OnCompletedWithFailure(
                            result.captureFailure
                        )
                    )
                }

                else -> {
                }
            }
        }

        /**
         * Wraps every capture result. reduceState does not act on it.
         */
        private fun captureResultToRequest(result: CaptureResult): HipsUiInProgressInteractor.Request {
            return Request.CaptureTransactionResult(captureResult = result)
        }

        private fun startOfflineBatch(
            hipsCore: HipsCore,
            batch: Request.OfflineBatch,
        ): Observable<OfflineBatchResult> {
            // The upload is started without any data from the request.
            return hipsCore.offlineBatchUpload()
        }

        private fun publishOfflineBatchResult(
            interactor: HipsUiInProgressInteractor,
            result: OfflineBatchResult,
        ) {
            // On success, the core batch result is wrapped in HipsUiOfflineBatch.Result.Success.
            // On failure, resultFailure is sent as it is. Any other result publishes nothing.
            when (result) {

                is OfflineBatchResult.Success -> {
                    interactor.publishEvent(
                        Event.OnOfflineBatchCompleted(
                            offlineBatchResult = HipsUiOfflineBatch.Result.Success(
                                result.hipsOfflineBatchResult
                            )
                        )
                    )
                }

                is OfflineBatchResult.Failure -> {
                    interactor.publishEvent(
                        Event.OnOfflineBatchFailure(
                            result.resultFailure
                        )
                    )
                }

                else -> {
                }
            }
        }

        // endregion

    }

    // endregion
}
