/*
 * Runs a non-payment magnetic card swipe on the default terminal. A reducer folds each Request
 * into an immutable State, and a set of request-filtered observables performs the work. Setup
 * looks up the default device and yields DefaultDeviceFound. That starts the swipe, and the
 * terminal's results come back as NonPaymentMagSwipeResultReceived, which is then turned into
 * progress, attempt-failed, success or failure requests. Success, failure and CancelPress read the
 * current State once, finish the swipe on the stored terminal, and publish one completion Event
 * only after the terminal reports Disconnected.
 */
package com.obdatra.sdk.hips.ui.internal.view.nonpayment.magswipe

import android.content.Context
import com.obdatra.sdk.core.HipsCore
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.core.internal.result.ConnectionResult
import com.obdatra.sdk.core.internal.result.DeviceStoreResult
import com.obdatra.sdk.core.internal.result.HipsUiNonPayment
import com.obdatra.sdk.core.internal.result.NonPaymenMagSwipeResult
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.common.model.HipsNonPaymentMagSwipeResult
import com.obdatra.sdk.hips.common.model.HipsNonPaymentRequest
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.internal.base.BaseInteractor
import com.obdatra.sdk.hips.ui.internal.reducer.StateReducer
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/**
 * The initial state has an Idle result, no terminal, every flag false and no error. Setup replaces
 * the placeholder MagSwipe request with the one the caller supplied.
 */
internal class HipsUiNonPaymentMagSwipeInteractor(
    private val hipsCore: HipsCore,
    private val schedulerProvider: SchedulerProvider,
    private val appContext: Context,
    private val logger: Logger
) : BaseInteractor<HipsUiNonPaymentMagSwipeInteractor.State, HipsUiNonPaymentMagSwipeInteractor.Request, HipsUiNonPaymentMagSwipeInteractor.Event>(
    HipsUiNonPaymentMagSwipeInteractor.State(
        hipsNonPaymentMagSwipeRequest = HipsNonPaymentRequest.MagSwipe(""),
        nonPaymentMagSwipeResultState = NonPaymenMagSwipeResult.Idle,
        currentTerminalDevice = null,
        isMagSwipeInProgress = false,
        isMagSwipeSuccessful = false,
        didSwipeAttemptFail = false,
        error = null
    ),
    object : StateReducer<HipsUiNonPaymentMagSwipeInteractor.State, HipsUiNonPaymentMagSwipeInteractor.Request> {
        /**
         * The reducer only copies State. It calls nothing on the terminal; all device work happens
         * in the side-effect observables below.
         */
        override fun apply(
            state: HipsUiNonPaymentMagSwipeInteractor.State,
            request: HipsUiNonPaymentMagSwipeInteractor.Request
        ): HipsUiNonPaymentMagSwipeInteractor.State {
            // Every request is logged by class name before it is reduced, including Ignored and
            // the other requests that leave State unchanged.
            logger.log("HipsUiNonPaymentMagSwipeInteractor", "new request: ${request.javaClass.simpleName}")

            return when (request) {
                is HipsUiNonPaymentMagSwipeInteractor.Request.Setup -> {
                    val hipsUiNonPaymentRequest = request.hipsUiNonPaymentRequest
                    val hipsNonPaymentRequest = hipsUiNonPaymentRequest.hipsNonPaymentRequest

                    // Only a MagSwipe non-payment request is accepted. Any other kind makes the
                    // reducer throw a TECHNICAL_ERROR HipsException instead of returning a state.
                    when (hipsNonPaymentRequest){
                        is HipsNonPaymentRequest.MagSwipe -> state.copy(hipsNonPaymentMagSwipeRequest = hipsNonPaymentRequest)
                        else -> throw HipsException(
                            HipsDeclineErrorCode.TECHNICAL_ERROR,
                            "Hips Non Payment launched with incorrect request type $hipsNonPaymentRequest"
                        )
                    }
                }
                is HipsUiNonPaymentMagSwipeInteractor.Request.DefaultDeviceFound -> {
                    // Storing the terminal here is what lets the success, failure and cancel flows
                    // finish the swipe later. While this field is null, those flows publish
                    // DEFAULT_TERMINAL_NOT_FOUND_ERROR instead.
                    state.copy(
                        currentTerminalDevice = request.defaultTerminal
                    )
                }
                is HipsUiNonPaymentMagSwipeInteractor.Request.NonPaymentMagSwipeResultReceived -> {
                    // The raw terminal result is kept as it arrived, separately from the flags
                    // that magSwipeResultObservable derives from it.
                    state.copy(
                        nonPaymentMagSwipeResultState = request.nonPaymenMagSwipeResult
                    )
                }
                is HipsUiNonPaymentMagSwipeInteractor.Request.NonPaymentMagSwipeInProgress -> {
                    // A new swipe in progress clears didSwipeAttemptFail, so a failed attempt is
                    // only reported until the next swipe starts.
                    state.copy(
                        isMagSwipeInProgress = true,
                        didSwipeAttemptFail = false
                    )
                }
                is HipsUiNonPaymentMagSwipeInteractor.Request.NonPaymentMagSwipeAttemptFailed -> {
                    // isMagSwipeInProgress is left as it was, so a failed attempt does not end the
                    // in-progress state.
                    state.copy(
                        didSwipeAttemptFail = true
                    )
                }
                is HipsUiNonPaymentMagSwipeInteractor.Request.NonPaymentMagSwipeSuccess -> {
                    // Both success and failure clear isMagSwipeInProgress. This is the value that
                    // finalizePaymentSession later hands to finishNonPaymentMagSwipe.
                    state.copy(
                        isMagSwipeInProgress = false,
                        isMagSwipeSuccessful = true
                    )
                }
                is HipsUiNonPaymentMagSwipeInteractor.Request.NonPaymentMagSwipeFailure -> {
                    // A failure keeps isMagSwipeSuccessful false, whatever earlier requests set.
                    state.copy(
                        isMagSwipeInProgress = false,
                        isMagSwipeSuccessful = false
                    )
                }
                else -> state
            }
        }
    }
){

    // The tag is used when logging each swipe result in magSwipeResultObservable.
    private val logTag = HipsUiNonPaymentMagSwipeInteractor::class.java.simpleName

    data class State(
        val hipsNonPaymentMagSwipeRequest: HipsNonPaymentRequest.MagSwipe,
        val nonPaymentMagSwipeResultState: NonPaymenMagSwipeResult,
        val currentTerminalDevice: TerminalDevice?,
        val isMagSwipeInProgress: Boolean,
        val isMagSwipeSuccessful: Boolean,
        val didSwipeAttemptFail: Boolean,
        val error: HipsException?
    )

    // Requests come from the UI (Setup, CancelPress) and from the side effects below. Ignored,
    // Disconnecting, Disconnected, CancelPress and DefaultDeviceNotFound all reach the reducer's
    // else branch and leave State unchanged.
    sealed class Request {
        data class Setup(val hipsUiNonPaymentRequest: HipsUiNonPayment.Request) : Request()
        /**
         * The reducer takes only defaultTerminal from this request. The swipe request itself is
         * read from State, where Setup stored it.
         */
        data class DefaultDeviceFound constructor(
            val defaultTerminal: TerminalDevice,
            val hipsUiNonPaymentRequest: HipsUiNonPayment.Request
        ) : Request()
        /**
         * Wraps each value from startNonPaymentMagSwipe so that both the reducer and
         * magSwipeResultObservable can react to it.
         */
        data class NonPaymentMagSwipeResultReceived(val nonPaymenMagSwipeResult: NonPaymenMagSwipeResult) : Request()
        object NonPaymentMagSwipeInProgress : Request()
        object NonPaymentMagSwipeAttemptFailed : Request()
        /**
         * The swipe data is carried here until the terminal disconnects, then delivered in
         * Event.OnCompleted.
         */
        data class NonPaymentMagSwipeSuccess (val hipsNonPaymentMagSwipeResult: HipsNonPaymentMagSwipeResult) : Request()
        /**
         * The exception is carried here until the terminal disconnects, then delivered in
         * Event.OnCompletedWithFailure.
         */
        data class NonPaymentMagSwipeFailure (val hipsException: HipsException) : Request()
        object DefaultDeviceNotFound : Request()
        object Ignored : Request()
        object CancelPress : Request()
        object Disconnecting : Request()
        object Disconnected : Request()
    }

    //// Sealed class -- Event
    sealed class Event {
        /**
         * Each event ends the flow. OnCompleted carries the swipe result, OnCompletedWithFailure
         * carries the exception, and HandleCancelPayment follows a cancel once the terminal has
         * disconnected.
         */
        data class OnCompleted (val magSwipeResult: HipsUiNonPayment.Result.MagSwipe) : Event()
        data class OnCompletedWithFailure (val magSwipeFailure: HipsUiNonPayment.Result.Failed) : Event()
        object HandleCancelPayment: Event()
    }

    // This observable will call getDefaultDevice method of HipsCore in order to retrieve the default terminal
    // It will then return a Request.DefaultDeviceFound request, or Request.Ignored otherwise
    // If the bluetooth is disabled or no default terminal is found, it will publish an Event.OnCompletedWithFailure event
    private val setupObservable: Observable<Request> = requestObservable
        .ofType(Request.Setup::class.java)
        .switchMap { state ->
            hipsCore.getDefaultDevice()
                .subscribeOn(schedulerProvider.io())
                .map { result ->
                    when(result){
                        is DeviceStoreResult.DefaultDevice -> {
                            // The UI request from Setup is passed along with the terminal. Because
                            // of switchMap, a second Setup drops any lookup from an earlier one
                            // that is still running.
                            Request.DefaultDeviceFound(result.defaultTerminal, state.hipsUiNonPaymentRequest)
                        }
                        is DeviceStoreResult.BluetoothDisabled -> {
                            // Events published in this map run on the io scheduler, because this
                            // chain has subscribeOn(io) and no observeOn. The finalizing flows
                            // instead publish on the ui scheduler.
                            publishEvent(
                                Event.OnCompletedWithFailure(
                                    HipsUiNonPayment.Result.Failed(
                                        HipsException(
                                            HipsDeclineErrorCode.BLUETOOTH_DISABLED,
                                            appContext.resources.getString(R.string.hips_sdk_ui_decline_error_bluetooth_disabled)
                                        )
                                    )
                                )
                            )
                            // Returning Ignored after the failure event keeps State unchanged, so
                            // no terminal is stored and no swipe is started.
                            Request.Ignored
                        }
                        else -> {
                            // Any device-store result other than DefaultDevice or
                            // BluetoothDisabled is reported as a missing default terminal.
                            publishEvent(
                                Event.OnCompletedWithFailure(
                                    HipsUiNonPayment.Result.Failed(
                                        HipsException(
                                            HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                                            appContext.resources.getString(R.string.hips_sdk_ui_decline_error_default_terminal_not_found)
                                        )
                                    )
                                )
                            )
                            Request.Ignored
                        }
                    }
                }
        }

    // // This observable will call startNonPaymentMagSwipe method for the default device
    private val defaultDeviceFoundObservable: Observable<Request> = requestObservable
        .ofType(Request.DefaultDeviceFound::class.java)
        .switchMap { requestDefaultDeviceFound ->
            stateObservable
                .take(1)
                .switchMap { state ->
                    requestDefaultDeviceFound.defaultTerminal.startNonPaymentMagSwipe(
                         state.hipsNonPaymentMagSwipeRequest
                    )
                        .subscribeOn(schedulerProvider.io())
                        .map{ nonPaymentMagSwipeResult ->
                            Request.NonPaymentMagSwipeResultReceived(nonPaymentMagSwipeResult)
                        }
                }
        }

    // ////This observable will handle all nonPaymentMagSwipeResult values received from the terminal
    // ////after startNonPaymentMagSwipe was called.
    private val magSwipeResultObservable: Observable<Request> = requestObservable
        .ofType(Request.NonPaymentMagSwipeResultReceived::class.java)
        .map { requestMagSwipeResultReceived ->
            logger.log(logTag, "${requestMagSwipeResultReceived}")
            // The terminal results map to requests as follows: SwipeInProgress and
            // SwipeAttemptFailed become flag updates, SwipeSuccess and Failure carry their
            // payloads onward, and any other result becomes Ignored. This uses map, not switchMap,
            // so each result is handled and none is dropped.
            when (val magSwipeResultDetails = requestMagSwipeResultReceived.nonPaymenMagSwipeResult) {
                is NonPaymenMagSwipeResult.SwipeInProgress -> Request.NonPaymentMagSwipeInProgress
                is NonPaymenMagSwipeResult.SwipeAttemptFailed -> Request.NonPaymentMagSwipeAttemptFailed
                is NonPaymenMagSwipeResult.SwipeSuccess -> Request.NonPaymentMagSwipeSuccess(magSwipeResultDetails.hipsNonPaymentMagSwipeResult)
                is NonPaymenMagSwipeResult.Failure -> Request.NonPaymentMagSwipeFailure(magSwipeResultDetails.hipsException)
                else -> Request.Ignored
            }
        }

    // A cancel press finishes the swipe on the stored terminal and reports the cancel only once
    // the terminal disconnects.
    private val cancelTransactionObservable: Observable<Request> = requestObservable
        .ofType(Request.CancelPress::class.java)
        .switchMap {
            // take(1) reads a single snapshot of State, so later state changes do not call
            // finishNonPaymentMagSwipe again.
            stateObservable
                .take(1)
                .switchMap { state ->
                    when (state.currentTerminalDevice) {
                        // No terminal has been stored yet, for example because the default device
                        // lookup failed or has not finished. The user then gets a not-found
                        // failure instead of a cancel.
                        null -> {
                            publishEvent(
                                Event.OnCompletedWithFailure(
                                    HipsUiNonPayment.Result.Failed(
                                        HipsException(
                                            HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                                            appContext.resources.getString(R.string.hips_sdk_ui_decline_error_default_terminal_not_found)
                                        )
                                    )
                                )
                            )
                            Observable.just(Request.Ignored)
                        }
                        else -> {
                           // The in-progress flag from the snapshot goes to the terminal. The
                           // result maps to Ignored whatever happens, so this flow never changes
                           // State.
                           finalizePaymentSession(state.currentTerminalDevice, state.isMagSwipeInProgress)
                                .map {request ->
                                    if (request is Request.Disconnected){
                                        // HandleCancelPayment is published only for Disconnected.
                                        // Disconnecting and any other connection result produce no
                                        // event, so a terminal that never reports Disconnected
                                        // leaves the flow without an outcome.
                                        publishEvent(Event.HandleCancelPayment)
                                    }
                                    Request.Ignored
                                }
                        }
                    }
                }
        }

    // A successful swipe is held back until the terminal session has been finished and
    // disconnected, and only then reported to the UI.
    private val magSwipeSuccessObservable: Observable<Request> = requestObservable
        .ofType(Request.NonPaymentMagSwipeSuccess::class.java)
        .switchMap { requestMagSwipeSuccess ->
            stateObservable
                .take(1)
                .switchMap { state ->
                    when (state.currentTerminalDevice) {
                        // A swipe success with no stored terminal is still reported as
                        // DEFAULT_TERMINAL_NOT_FOUND_ERROR, and the swipe data is not delivered.
                        null -> {
                            publishEvent(
                                Event.OnCompletedWithFailure(
                                    HipsUiNonPayment.Result.Failed(
                                        HipsException(
                                            HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                                            appContext.resources.getString(R.string.hips_sdk_ui_decline_error_default_terminal_not_found)
                                        )
                                    )
                                )
                            )
                            Observable.just(Request.Ignored)
                        }
                        else -> {
                            finalizePaymentSession(state.currentTerminalDevice, state.isMagSwipeInProgress)
                                .map {request ->
                                    if (request is Request.Disconnected){
                                        // The swipe data comes from the triggering request, not
                                        // from State. State keeps only the raw result in
                                        // nonPaymentMagSwipeResultState.
                                        publishEvent(
                                            Event.OnCompleted(
                                                HipsUiNonPayment.Result.MagSwipe(requestMagSwipeSuccess.hipsNonPaymentMagSwipeResult)
                                            )
                                        )
                                    }
                                    Request.Ignored
                                }
                        }
                    }
                }
        }

    // A swipe failure from the terminal is held back until the terminal session has been finished
    // and disconnected, and only then reported.
    private val magSwipeFailureObservable: Observable<Request> = requestObservable
        .ofType(Request.NonPaymentMagSwipeFailure::class.java)
        .switchMap { requestMagSwipeFailure ->
            stateObservable
                .take(1)
                .switchMap { state ->
                    when (state.currentTerminalDevice) {
                        null -> {
                            publishEvent(
                                Event.OnCompletedWithFailure(
                                    HipsUiNonPayment.Result.Failed(
                                        HipsException(
                                            HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                                            appContext.resources.getString(R.string.hips_sdk_ui_decline_error_default_terminal_not_found)
                                        )
                                    )
                                )
                            )
                            Observable.just(Request.Ignored)
                        }
                        else -> {
                            finalizePaymentSession(state.currentTerminalDevice, state.isMagSwipeInProgress)
                                .map {request ->
                                    if (request is Request.Disconnected){
                                        // The terminal's own exception is forwarded unchanged,
                                        // unlike the not-found failure above, which builds a new
                                        // one.
                                        publishEvent(
                                            Event.OnCompletedWithFailure(
                                                HipsUiNonPayment.Result.Failed(requestMagSwipeFailure.hipsException)
                                            )
                                        )
                                    }
                                    Request.Ignored
                                }
                        }
                    }
                }
        }

    // All six side-effect streams are merged into one. Each stream handles only its own request
    // type and emits requests for the next step, or Ignored.
    private val allSideEffects = Observable.mergeArray(
        setupObservable,
        defaultDeviceFoundObservable,
        magSwipeResultObservable,
        magSwipeSuccessObservable,
        magSwipeFailureObservable,
        cancelTransactionObservable,
    )

    // Finishes the mag swipe on the terminal and maps its connection results
    // to Request.Disconnecting / Request.Disconnected, anything else to Request.Ignored
    private fun finalizePaymentSession(
        currentTerminalDevice: TerminalDevice,
        isMagSwipeInProgress: Boolean
    ): Observable<Request> {
        // subscribeOn(io) runs the terminal call off the main thread. observeOn(ui) makes the
        // callers' map blocks, and the events they publish, run on the ui scheduler.
        return currentTerminalDevice.finishNonPaymentMagSwipe(isMagSwipeInProgress)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .map { nonPaymentMagSwipeResult ->
                when (nonPaymentMagSwipeResult) {
                    is NonPaymenMagSwipeResult.OnConnectionResult -> when (nonPaymentMagSwipeResult.connectionResult) {
                        is ConnectionResult.Disconnecting -> Request.Disconnecting
                        is ConnectionResult.Disconnected -> Request.Disconnected
                        else -> Request.Ignored
                    }
                    else -> Request.Ignored
                }
            }
    }

    // The merged side effects are started through the base class publish. The returned Disposable
    // is what stops every side effect above.
    override fun subscribe(): Disposable = publish(allSideEffects)
}
