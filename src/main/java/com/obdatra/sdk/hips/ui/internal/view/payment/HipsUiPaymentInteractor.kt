/*
 * Drives one card payment screen as a request/state/event loop, from finding the default terminal
 * to closing the terminal session. Each Request first passes through the reducer, which builds the
 * next State. The same request stream also feeds the handlers wired up in init. Handlers return
 * follow-up requests such as DefaultDeviceFound, PreValidationSuccess, PreCheckComplete and
 * StartPaymentFlow, which other branches filter for, so setup, currency check, pre-check, amount
 * entry and payment run as a chain. Handlers read the latest State through stateObservable.take(1)
 * and report outcomes to the screen with publishEvent, while internal outcomes end as Ignored.
 */
package com.obdatra.sdk.hips.ui.internal.view.payment

import android.content.Context
import com.obdatra.sdk.core.HipsCore
import com.obdatra.sdk.core.internal.Constants
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.ext.toISO
import com.obdatra.sdk.core.internal.ext.toMoney
import com.obdatra.sdk.core.internal.model.Currency
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.Money
import com.obdatra.sdk.core.internal.model.PreCheckBundle
import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.core.internal.model.TerminalSettings
import com.obdatra.sdk.core.internal.result.ActivationStatus
import com.obdatra.sdk.core.internal.result.BatteryData
import com.obdatra.sdk.core.internal.result.ConnectionResult
import com.obdatra.sdk.core.internal.result.DeviceStoreResult
import com.obdatra.sdk.core.internal.result.HipsUiTransaction
import com.obdatra.sdk.core.internal.result.P2PEStatus
import com.obdatra.sdk.core.internal.result.PEDConfig
import com.obdatra.sdk.core.internal.result.PaymentResult
import com.obdatra.sdk.core.internal.result.PreCheckResult
import com.obdatra.sdk.core.internal.result.SoftwareInfo
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest.Payment
import com.obdatra.sdk.hips.common.model.TipFlowType
import com.obdatra.sdk.hips.common.model.TransactionType
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.internal.base.BaseInteractor
import com.obdatra.sdk.hips.ui.internal.reducer.StateReducer
import com.obdatra.sdk.hips.ui.internal.view.payment.HipsUiPaymentInteractor.Event.*
import com.obdatra.sdk.hips.ui.internal.view.payment.HipsUiPaymentInteractor.Request.*
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Interactor holding the payment screen's state. The initial State is built by position, so each
 * literal must line up with the field order of State: Idle connection, no errors or device, not
 * activated, not in progress, cancel enabled, not cancelled, not successful, a zero-amount GBP
 * purchase, adjusted settings, total 0, default currency, not disconnecting, no input error,
 * keyboard hidden, PaymentResult.Idle and an empty log.
 */
internal class HipsUiPaymentInteractor(
    private val hipsCore: HipsCore,
    private val schedulerProvider: SchedulerProvider,
    private val appContext: Context,
    private val logger: Logger
) : BaseInteractor<HipsUiPaymentInteractor.State, HipsUiPaymentInteractor.Request, HipsUiPaymentInteractor.Event>(
    initialState = State(
        ConnectionResult.Idle,
        null,
        null,
        null,
        false,
        false,
        true,
        false,
        false,
        Payment(
            amountInCents = 0,
            reference = "",
            currencyIso = "GBP",
            tipFlowType = TipFlowType.TOP,
            transactionType = TransactionType.PURCHASE,
            isTestMode = false,
            isOfflinePayment = false
        ),
        // Same as EMPTY except for the thirteenth setting, which is set to "-4"
        TerminalSettings.EMPTY.run {
            /**
             * The positional copy depends on the constructor order of TerminalSettings; if that
             * order changes, "-4" and the copied components land on different properties without a
             * compile error.
             */
            copy(
                component1(),
                component2(),
                component3(),
                component4(),
                component5(),
                component6(),
                component7(),
                component8(),
                component9(),
                component10(),
                component11(),
                component12(),
                "-4"
            )
        },
        0,
        Constants.defaultCurrency,
        false,
        false,
        false,
        PaymentResult.Idle,
        ""
    ),
    stateReducer = object : StateReducer<State, Request> {
        // Pure state transition that runs for every request, including those produced by the
        // side-effect handlers. The log is built from the incoming state before the branch runs,
        // then attached to whichever state the branch returns.
        override fun apply(state: State, request: Request): State {
            logger.log(TAG, "New request: $request")

            // Only the three requests whose fields matter for diagnosis are logged with their full
            // toString; OnPaymentResult logs the class name of the wrapped result, and every other
            // request logs only its own class name.
            val log = when (request) {
                is PreCheckInProgress
                , is TerminalIdMissing
                , is TerminalCheckExpired -> {
                    "${state.log}$request\n"
                }
                is OnPaymentResult -> {
                    "${state.log}${request.paymentResult.javaClass.simpleName}\n"
                }
                else -> {
                    "${state.log}${request.javaClass.simpleName}\n"
                }
            }

            // The log is kept only when the previous state is in test mode and the request is not
            // equal to Ignored(). Because the previous state is checked, the Setup that turns test
            // mode on is itself not logged. Ignored("x") is not equal to Ignored(), so an Ignored
            // that carries a message is still appended.
            return when (request) {
                is Setup -> {
                    // Setup is the only request that replaces the whole payment request; later
                    // branches copy fields of it.
                    val original = request.hipsUiTransactionRequest.hipsTransactionRequest
                    val hipsTransactionRequest: Payment =
                        if (original is Payment) {
                            original
                        } else {
                            // Thrown from inside the reducer, so a non-Payment request stops this
                            // transition instead of producing a state.
                            throw HipsException(
                                hipsDeclineErrorCode = HipsDeclineErrorCode.TECHNICAL_ERROR,
                                errorMessage = "Hips Payment launched with incorrect request type $original"
                            )
                        }

                    // The total comes from getTotalAmountInCents, not amountInCents. A total of 0
                    // sets shouldShowKeyBoard, which evaluatePreCheck later reads to decide
                    // between showing the keypad and starting payment at once.
                    val totalAmount = hipsTransactionRequest.getTotalAmountInCents().toMoney()
                    state.copy(
                        hipsPaymentRequest = hipsTransactionRequest,
                        totalAmountInCents = totalAmount.get(),
                        shouldShowKeyBoard = totalAmount.get() == 0
                    )
                }
                is InitializingTerminal -> state.copy(
                    connectionResult = ConnectionResult.Connecting,
                    connectionError = null,
                    paymentError = null
                )
                is ConnectedToTerminal -> state.copy(
                    connectionResult = ConnectionResult.Connected,
                    connectionError = null,
                    paymentError = null
                )
                is FinishPaymentSession -> state.copy(
                    connectionResult = ConnectionResult.Disconnecting,
                    connectionError = null,
                    isDisconnecting = true
                )
                is Disconnected -> state.copy(
                    connectionResult = ConnectionResult.Disconnected,
                    connectionError = null,
                    isDisconnecting = false
                )
                is ConnectionWithTerminalFailed -> state.copy(
                    connectionResult = request.reason,
                    connectionError = Throwable("Cannot connect to terminal"),
                    paymentError = request.reason.error
                )
                is Update -> {
                    // Add, Delete and Reset all end here. The entered amount and the displayed
                    // total are set to the same value, e.g. a newMoney of 1250 makes both 1250.
                    val amount = request.newMoney.get()
                    state.copy(
                        hipsPaymentRequest = state.hipsPaymentRequest.copy(amountInCents = request.newMoney.get()),
                        totalAmountInCents = amount
                    )
                }
                is DefaultDeviceFound -> state.copy(
                    currentTerminalDevice = request.terminalDevice
                )
                is DefaultDeviceNotFound -> state.copy(
                    currentTerminalDevice = null
                )
                is PreValidationSuccess -> state.copy(
                    currency = request.currency
                )
                is PreCheckComplete -> state.copy(
                    isTerminalDeviceActivated = request.activationStatus.isTerminalActivated,
                    terminalSettings = request.terminalSettings
                )
                is StartPaymentPressed -> {
                    // Flags an input error for a zero entered amount. The reference is still
                    // stored, and evaluateStartPaymentPressed makes the matching decision to shake
                    // instead of paying.
                    val hasInputError = state.hipsPaymentRequest.amountInCents == 0
                    state.copy(
                        hipsPaymentRequest = state.hipsPaymentRequest.copy(
                            reference = request.reference
                        ),
                        hasInputError = hasInputError
                    )
                }
                is OnPaymentResult -> {
                    // Stores every raw terminal result; the branch in init maps the same request
                    // to follow-up requests.
                    state.copy(
                        paymentResult = request.paymentResult
                    )
                }
                is AmountUpdated -> {
                    state.copy(
                        totalAmountInCents = request.amountInCents
                    )
                }
                is CancelPress -> {
                    // Disabling cancel after the first press keeps a second press from starting
                    // another finishPaymentSession through onCancelPress.
                    state.copy(
                        isCancelBtnEnabled = false,
                        isTransactionCancelled = true
                    )
                }
                is TransactionInProgress -> {
                    // Once the acquirer is being contacted, cancelling is no longer offered.
                    state.copy(
                        isPaymentInProgress = true,
                        isCancelBtnEnabled = false
                    )
                }
                else -> {
                    // Requests without their own branch, for example TerminalIdMissing or the
                    // offline-sync requests, leave the state unchanged and only reach the log.
                    state
                }
            }.copy(
                log = if (state.hipsPaymentRequest.isTestMode && request != Ignored())
                    log
                else
                    state.log
            )
        }
    }
) {

    // Merged stream of every follow-up request produced by the handlers below; it is handed to
    // publish when subscribe is called.
    private val allSideEffects: Observable<Request>

    init {
        val requests = requestObservable

        // switchMap means a new Setup drops any device lookup still running. onErrorReturn sits
        // outside switchMap, so after the first error this branch emits one Ignored and completes,
        // and later Setup requests are no longer handled by it.
        val setup: Observable<Request> = requests
            .ofType(Setup::class.java)
            .switchMap { onSetup(it) }
            .onErrorReturn { onSetupError(it) }
        // Each of these branches reacts to a request that another handler returned, forming the
        // setup → currency check → pre-check chain.
        val defaultDeviceFound: Observable<Request> = requests
            .ofType(DefaultDeviceFound::class.java)
            .switchMap { onDefaultDeviceFound(it) }
        val preValidationSuccess: Observable<Request> = requests
            .ofType(PreValidationSuccess::class.java)
            .switchMap { onPreValidationSuccess(it) }
        // Errors while evaluating the pre-check end this branch with a single Ignored.
        val preCheckComplete: Observable<Request> = requests
            .ofType(PreCheckComplete::class.java)
            .switchMap { onPreCheckComplete(it) }
            .onErrorReturn { ignoreAny(it) }
        // Failures are turned into a screen event synchronously with map, since no state snapshot
        // is needed.
        val preValidationError: Observable<Request> = requests
            .ofType(PreValidationFailure::class.java)
            .map { onPreValidationFailure(it) }
        val preCheckError: Observable<Request> = requests
            .ofType(PreCheckFailure::class.java)
            .map { onPreCheckFailure(it) }
        // The amount check happens in the handler, not here, because it needs the current state.
        val startPaymentPressed: Observable<Request> = requests
            .ofType(StartPaymentPressed::class.java)
            .switchMap { onStartPaymentPressed(it) }
        // Two switchMaps: a new StartPaymentFlow takes a fresh state snapshot and disposes the
        // previous payment stream. An error anywhere in the flow completes this branch after one
        // Ignored.
        val startPaymentFlow: Observable<Request> = requests
            .ofType(StartPaymentFlow::class.java)
            .switchMap { takeState(it) }
            .switchMap { startPayment(it) }
            .onErrorReturn { ignoreThrowable(it) }
        // Translates each raw terminal result into a typed request such as TransactionComplete or
        // TransactionFailed.
        val paymentResult: Observable<Request> = requests
            .ofType(OnPaymentResult::class.java)
            .map { paymentResultToRequest(it) }
        // Whatever the completion handler emits, including values returned by publishEvent, is
        // turned into Ignored, so nothing from this path changes state.
        val transactionComplete: Observable<Request> = requests
            .ofType(TransactionComplete::class.java)
            .switchMap { onTransactionComplete(it) }
            .map { ignoreAny(it) }
        val transactionFailed: Observable<Request> = requests
            .ofType(TransactionFailed::class.java)
            .switchMap { onTransactionFailed(it) }
            .map { ignoreAny(it) }
        // Cancel finishes the terminal session; the screen is only told through events, and the
        // emitted request is Ignored.
        val cancelPress: Observable<Request> = requests
            .ofType(CancelPress::class.java)
            .switchMap { onCancelPress(it) }
        // Keypad input: Add, Delete and Reset each become an Update, which the reducer applies.
        val add: Observable<Request> = requests
            .ofType(Add::class.java)
            .switchMap { onAdd(it) }
        val delete: Observable<Request> = requests
            .ofType(Delete::class.java)
            .switchMap { onDelete(it) }
        val reset: Observable<Request> = requests
            .ofType(Reset::class.java)
            .map { resetAmount(it) }

        // The order of sources has no effect on behavior; mergeArray interleaves emissions as they
        // arrive.
        allSideEffects = Observable.mergeArray(
            setup,
            defaultDeviceFound,
            preValidationSuccess,
            preCheckComplete,
            startPaymentFlow,
            paymentResult,
            transactionComplete,
            transactionFailed,
            startPaymentPressed,
            cancelPress,
            reset,
            add,
            preValidationError,
            preCheckError,
            delete
        )
    }

    // Subscribing starts all side-effect branches, so requests published before this call get no
    // handler reaction.
    override fun subscribe(): Disposable {
        return publish(allSideEffects)
    }

    // Immutable screen state. hipsPaymentRequest.amountInCents is the amount the user entered,
    // while totalAmountInCents is what is displayed and may be replaced by the terminal's gross
    // amount through AmountUpdated.
    data class State(
        val connectionResult: ConnectionResult,
        val connectionError: Throwable?,
        val paymentError: HipsException?,
        val currentTerminalDevice: TerminalDevice?,
        val isTerminalDeviceActivated: Boolean,
        val isPaymentInProgress: Boolean,
        val isCancelBtnEnabled: Boolean,
        val isTransactionCancelled: Boolean,
        val isPaymentSuccessful: Boolean,
        val hipsPaymentRequest: Payment,
        val terminalSettings: TerminalSettings,
        val totalAmountInCents: Int,
        val currency: Currency,
        val isDisconnecting: Boolean,
        val hasInputError: Boolean,
        val shouldShowKeyBoard: Boolean,
        val paymentResult: PaymentResult,
        val log: String,
    )

    // Every input to the interactor: user actions, terminal results and follow-up requests
    // returned by the handlers.
    sealed class Request {
        data class Setup(val hipsUiTransactionRequest: HipsUiTransaction.Request) : Request()
        object TransactionInProgress : Request()
        data class TransactionComplete(val result: HipsUiTransaction.Result.Transaction) : Request()
        data class TransactionFailed(val resultFailure: HipsUiTransaction.Result.Failed) : Request()
        data class DefaultDeviceFound(val terminalDevice: TerminalDevice, val cashierToken: String?) : Request()
        object DefaultDeviceNotFound : Request()
        object CancelPress : Request()
        data class AmountUpdated(val amountInCents: Int) : Request()
        data class Update(val newMoney: Money) : Request()
        data class OnPaymentResult(val paymentResult: PaymentResult) : Request()
        object Reset : Request()
        data class Add(val money: Money) : Request()
        object Delete : Request()
        data class TerminalDeviceActivated(val terminalDevice: TerminalDevice) : Request()
        object TerminalDeviceNotActivated : Request()
        object TerminalUpdateNeeded : Request()
        /**
         * Published from evaluatePreCheck as a warning; it does not stop the payment flow.
         */
        data class TerminalIdMissing(val terminalSettings: TerminalSettings) : Request()
        /**
         * Carries the device's ISO time next to the server time and next update time from the
         * settings, so the log shows the mismatch.
         */
        data class TerminalCheckExpired(val localTime: String, val serverTime: String, val updateAt: String) : Request()
        data class StartPaymentPressed(val reference: String) : Request()
        object StartPaymentFlow : Request()
        object TipFlowStart : Request()
        object TipFlowComplete : Request()
        object OfflineTransactionStored : Request()
        object Disconnecting : Request()
        object Disconnected : Request()
        object InitializingTerminal : Request()
        data class ConnectedToTerminal(val hipsPaymentRequest: Payment) : Request()
        data class FinishPaymentSession(
            val isPaymentInProgress: Boolean = false
        ) : Request()
        data class ConnectionWithTerminalFailed(
            val reason: ConnectionResult.ConnectionFailed
        ) : Request()
        object PreCheckOfflineBatchUploadInProgress : Request()
        object PreCheckOfflineBatchUploadComplete : Request()
        object PreCheckOfflineBatchUploadFailure : Request()
        object StreamPaymentOperations : Request()
        data class PreValidationSuccess(
            val terminalDevice: TerminalDevice,
            val cashierToken: String?,
            val currency: Currency
        ) : Request()
        data class PreValidationFailure(val error: HipsException) : Request()
        data class PreCheckFailure(val error: HipsException) : Request()
        data class PreCheckComplete(
            val batteryData: BatteryData,
            val softwareInfo: SoftwareInfo,
            val activationStatus: ActivationStatus,
            val p2peStatus: P2PEStatus,
            val pedConfig: PEDConfig,
            val terminalSettings: TerminalSettings
        ) : Request()
        /**
         * inProgress is false once the terminal reports Disconnected; connectionAttempts holds the
         * retry count from ConnectionRetry and stays 0 for a first connect.
         */
        data class PreCheckInProgress(
            val inProgress: Boolean,
            val connectionAttempts: Int = 0
        ) : Request()
        /**
         * Neutral result for branches with nothing to do. The reducer compares against Ignored()
         * with the default empty message to skip logging.
         */
        data class Ignored(val message: String = "") : Request()
    }

    // One-off signals for the screen, sent through publishEvent rather than stored in State.
    sealed class Event {
        object OpenSettings : Event()
        object OnPaymentStarted : Event()
        data class OnConnectionFailure(val error: Throwable) : Event()
        data class OnTransactionCompleted(val transactionResult: HipsUiTransaction.Result.Transaction) : Event()
        data class OnTransactionFailed(val transactionFailure: HipsUiTransaction.Result.Failed) : Event()
        object OnPaymentApproved : Event()
        data class OnPaymentDeclined(val error: HipsException) : Event()
        object HandleCancelPayment : Event()
        object Shake : Event()
        object ShowKeyboard : Event()
        object HideKeyboard : Event()
    }

    private companion object {
        private const val TAG = "HipsUiPaymentInteractor"
    }

    // Looks up the stored default terminal and maps the result in the context of the original
    // Setup, which still holds the caller's request.
    private fun onSetup(
        setupRequest: Setup
    ): Observable<Request> {
        return hipsCore.getDefaultDevice().map { deviceStoreResultToRequest(setupRequest, it) }
    }

    // Any error from the device lookup is reported to the screen as a missing default terminal,
    // whatever its actual cause.
    private fun onSetupError(
        throwable: Throwable
    ): Request {
        publishEvent(OnTransactionFailed(HipsUiTransaction.Result.Failed(HipsException(
            hipsDeclineErrorCode = HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
            errorMessage = appContext.resources.getString(
                R.string.hips_sdk_ui_decline_error_default_terminal_not_found)))))
        return Ignored()
    }

    // Turns the device lookup into the next request. Only a DefaultDevice for a Payment that is
    // not an offline pre-authorisation continues the chain as DefaultDeviceFound. Bluetooth off,
    // no default device, a wrong request type or the offline pre-auth case publish
    // OnTransactionFailed with a matching decline code, and any other lookup result yields
    // Ignored.
    private fun deviceStoreResultToRequest(
        setupRequest: Setup,
        response: DeviceStoreResult
    ): Request {
        val request =
            if (response is DeviceStoreResult.DefaultDevice) {
                val hipsUiTransactionRequest = setupRequest.hipsUiTransactionRequest
                val intermediaryRequest = hipsUiTransactionRequest.hipsTransactionRequest

                val defaultDeviceRequest: Request =
                    if (intermediaryRequest is Payment) {
                        // An offline payment with transactionType PREAUTHORIZATION is rejected as
                        // RESTRICTED before any terminal work starts.
                        if (intermediaryRequest.isOfflinePayment &&
                            intermediaryRequest.transactionType == TransactionType.PREAUTHORIZATION
                        ) {
                            publishEvent(OnTransactionFailed(HipsUiTransaction.Result.Failed(HipsException(
                                hipsDeclineErrorCode = HipsDeclineErrorCode.RESTRICTED,
                                errorMessage = appContext.resources.getString(
                                    R.string.hips_sdk_ui_decline_error_pre_auth_offline_not_allowed))
                            )))
                            Ignored()
                        } else {
                            DefaultDeviceFound(
                                response.defaultTerminal,
                                intermediaryRequest.cashierToken
                            )
                        }
                    } else {
                        // Reached when the wrapped request is not a Payment; the error is reported
                        // as a screen event rather than thrown.
                        publishEvent(OnTransactionFailed(HipsUiTransaction.Result.Failed(HipsException(
                            hipsDeclineErrorCode = HipsDeclineErrorCode.TECHNICAL_ERROR,
                            errorMessage = appContext.resources.getString(
                                R.string.hips_sdk_ui_decline_error_invalid_request))
                        )))
                        Ignored()
                    }

                defaultDeviceRequest
            } else if (response is DeviceStoreResult.BluetoothDisabled) {
                publishEvent(OnTransactionFailed(HipsUiTransaction.Result.Failed(HipsException(
                    hipsDeclineErrorCode = HipsDeclineErrorCode.BLUETOOTH_DISABLED,
                    errorMessage = appContext.resources.getString(
                        R.string.hips_sdk_ui_decline_error_bluetooth_disabled))
                )))
                Ignored()
            } else if (response is DeviceStoreResult.DefaultDeviceNotFound) {
                publishEvent(OnTransactionFailed(HipsUiTransaction.Result.Failed(HipsException(
                    hipsDeclineErrorCode = HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                    errorMessage = appContext.resources.getString(
                        R.string.hips_sdk_ui_decline_error_default_terminal_not_found)))))
                Ignored()
            } else {
                Ignored()
            }

        return request
    }

    private fun ignoreAny(
        any: Any
    ): Ignored {
        return Ignored()
    }

    // OnPaymentStarted is published before the device is checked, so with no current device the
    // screen gets OnPaymentStarted followed by OnTransactionFailed. Otherwise the device's payment
    // stream is wrapped result by result in OnPaymentResult.
    private fun startPayment(state: State): Observable<Request> {
        publishEvent(OnPaymentStarted)
        return state.currentTerminalDevice
            ?.startPaymentFlow(state.hipsPaymentRequest, state.currency, state.terminalSettings)
            ?.map { toOnPaymentResult(it) }
            ?: run {
                publishEvent(
                    OnTransactionFailed(
                        HipsUiTransaction.Result.Failed(
                            HipsException(
                                HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                                appContext.resources.getString(R.string.hips_sdk_ui_decline_error_default_terminal_not_found)
                            )
                        )
                    ))
                Observable.just(Ignored())
            }
    }

    // Runs after a failed transaction. Closes the session and forwards each closing result to
    // transactionFailedRequest; without a stored device it reports a missing terminal instead.
    private fun onTransactionFailedFinish(
        request: TransactionFailed,
        state: State,
    ): Observable<Any> {
        return state.currentTerminalDevice
            ?.let { finishPaymentSession(it, state.isPaymentInProgress) }
            ?.map { transactionFailedRequest(request, it) }
            ?: run {
                publishEvent(
                    OnTransactionFailed(
                        HipsUiTransaction.Result.Failed(
                            HipsException(
                                HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                                appContext.resources.getString(R.string.hips_sdk_ui_decline_error_default_terminal_not_found)
                            )
                        )
                    ))
                Observable.just(Ignored())
            }
    }

    // Checks the device's currencies against one snapshot of the state taken when the device was
    // found.
    private fun onDefaultDeviceFound(
        foundRequest: DefaultDeviceFound
    ): Observable<Request> {
        return stateObservable
            .take(1)
            .switchMap { checkCurrencies(foundRequest, it) }
    }

    // currencies is a stream of lists; every list it emits is checked again, each giving a success
    // or a failure request.
    private fun checkCurrencies(
        foundRequest: DefaultDeviceFound,
        state: State
    ) = foundRequest.terminalDevice
        .currencies
        .map { currencyResult(state, foundRequest, it) }

    // Picks the payment currency from the device's list, or reports CURRENCY_NOT_SUPPORTED.
    private fun currencyResult(
        state: State,
        foundRequest: DefaultDeviceFound,
        currencies: List<Currency>
    ): Request {
        // An empty currencyIso in the request falls back to the state's currency, which starts as
        // Constants.defaultCurrency.
        val currencyIso = state.hipsPaymentRequest.currencyIso.ifEmpty { state.currency.iso_code }

        // Only the input is upper-cased with Locale.ROOT, so "gbp" matches a device currency whose
        // iso_code is "GBP". The error message shows the input as given.
        return currencies.firstOrNull { it.iso_code == currencyIso.uppercase(Locale.ROOT) }
            ?.let { Request.PreValidationSuccess(foundRequest.terminalDevice, foundRequest.cashierToken, it) }
            ?: Request.PreValidationFailure(
                HipsException(
                    HipsDeclineErrorCode.CURRENCY_NOT_SUPPORTED,
                    "Currency not supported. Input: $currencyIso")
            )
    }

    // Runs the terminal pre-check on the io scheduler with the cashier token from setup. Any
    // stream error becomes a generic technical PreCheckFailure, and the original throwable is
    // dropped.
    private fun onPreValidationSuccess(
        preValidationSuccess: PreValidationSuccess
    ): Observable<Request> {
        return preValidationSuccess
            .terminalDevice
            .startPreCheck(
                PreCheckBundle(
                    cashierToken = preValidationSuccess.cashierToken
                )
            )
            .subscribeOn(schedulerProvider.io())
            .map { preCheckResultToRequest(it) }
            .onErrorReturn { preCheckError(it) }
    }

    // Maps each pre-check step to a request. Connection progress becomes PreCheckInProgress, e.g.
    // ConnectionRetry with retries = 3 gives PreCheckInProgress(true, 3). A ConnectionFailed
    // becomes a PreCheckFailure, and the three offline-sync steps map to their own requests, which
    // the reducer only logs.
    private fun preCheckResultToRequest(preCheckResult: PreCheckResult): Request {
        return when (preCheckResult) {
            is PreCheckResult.Complete -> {
                Request.PreCheckComplete(
                    preCheckResult.batteryData,
                    preCheckResult.softwareInfo,
                    preCheckResult.activationStatus,
                    preCheckResult.p2peStatus,
                    preCheckResult.pedConfig,
                    preCheckResult.terminalSettings
                )
            }
            is PreCheckResult.Failure -> {
                Request.PreCheckFailure(preCheckResult.error)
            }
            is PreCheckResult.OnConnectionResult -> {
                when (val connectionResult = preCheckResult.connectionResult) {
                    is ConnectionResult.Connecting -> {
                        Request.PreCheckInProgress(inProgress = true)
                    }
                    is ConnectionResult.ConnectionRetry -> {
                        Request.PreCheckInProgress(true, connectionResult.retries)
                    }
                    is ConnectionResult.Disconnected -> {
                        Request.PreCheckInProgress(false)
                    }
                    is ConnectionResult.ConnectionFailed -> {
                        Request.PreCheckFailure(connectionResult.error)
                    }
                    else -> {
                        Request.Ignored()
                    }
                }
            }
            is PreCheckResult.OfflineSyncInProgress -> {
                Request.PreCheckOfflineBatchUploadInProgress
            }
            is PreCheckResult.OfflineSyncComplete -> {
                Request.PreCheckOfflineBatchUploadComplete
            }
            is PreCheckResult.OfflineSyncFailure -> {
                Request.PreCheckOfflineBatchUploadFailure
            }
            else -> {
                Request.Ignored()
            }
        }
    }

    // The error argument is not used; the decline text comes from the technical-error string
    // resource.
    private fun preCheckError(error: Throwable): Request.PreCheckFailure {
        return Request.PreCheckFailure(HipsException(
            HipsDeclineErrorCode.TECHNICAL_ERROR,
            appContext.resources.getString(R.string.hips_sdk_ui_decline_error_technical_error))
        )
    }

    // Evaluates the finished pre-check against one state snapshot; whether the reducer has already
    // applied this PreCheckComplete is not controlled here.
    private fun onPreCheckComplete(
        preCheckComplete: PreCheckComplete
    ): Observable<Request> {
        return stateObservable
            .take(1)
            .map { evaluatePreCheck(preCheckComplete, it) }
    }

    // Hard stops are checked in order: battery first, then activation. Only when both pass are the
    // two warnings published and the next step chosen.
    private fun evaluatePreCheck(
        preCheckComplete: PreCheckComplete,
        state: State
    ): Request {
        return when {
            // A level of 4 stops the payment with a technical error; 5 passes.
            preCheckComplete.batteryData.batteryLevel < 5 -> {
                publishEvent(OnTransactionFailed(HipsUiTransaction.Result.Failed(
                    HipsException(
                        hipsDeclineErrorCode = HipsDeclineErrorCode.TECHNICAL_ERROR,
                        errorMessage = appContext.resources.getString(
                            R.string.hips_sdk_ui_decline_error_terminal_battery_to_low)))))
                Ignored()
            }
            // Reached only with enough battery, so a terminal with a low battery that is also not
            // activated reports only the battery error.
            !preCheckComplete.activationStatus.isTerminalActivated -> {
                publishEvent(OnTransactionFailed(HipsUiTransaction.Result.Failed(
                    HipsException(
                        hipsDeclineErrorCode = HipsDeclineErrorCode.AUTHENTICATION_ERROR,
                        errorMessage = appContext.resources.getString(
                            R.string.hips_core_terminal_not_activated)))))
                Ignored()
            }
            else -> {
                // The two warnings are published as extra requests and do not change which request
                // this method returns.
                if (preCheckComplete.terminalSettings.terminalId.isEmpty()) {
                    publish(TerminalIdMissing(preCheckComplete.terminalSettings))
                }
                if (preCheckComplete.terminalSettings.isUpdateCheckExpired()) {
                    publish(TerminalCheckExpired(
                        System.currentTimeMillis().toISO(),
                        preCheckComplete.terminalSettings.timeNow,
                        preCheckComplete.terminalSettings.parameterUpdateAt))
                }
                // A zero total at Setup shows the keypad and waits for StartPaymentPressed; any
                // other total goes straight to StartPaymentFlow.
                if (state.shouldShowKeyBoard) {
                    publishEvent(ShowKeyboard)
                    Ignored()
                } else {
                    StartPaymentFlow
                }
            }
        }
    }

    // Forwards the currency failure's own exception to the screen unchanged.
    private fun onPreValidationFailure(
        preValidationFailure: PreValidationFailure
    ): Ignored {
        publishEvent(OnTransactionFailed(HipsUiTransaction.Result.Failed(preValidationFailure.error)))
        return Ignored()
    }

    private fun onPreCheckFailure(
        preCheckFailure: PreCheckFailure
    ): Ignored {
        publishEvent(OnTransactionFailed(HipsUiTransaction.Result.Failed(preCheckFailure.error)))
        return Ignored()
    }

    private fun hideKeyboard(
        request: StartPaymentPressed
    ) {
        publishEvent(HideKeyboard)
    }

    private fun startPaymentFlowRequest(
        pressed: StartPaymentPressed
    ): StartPaymentFlow {
        return StartPaymentFlow
    }

    private fun onStartPaymentPressed(
        pressed: StartPaymentPressed
    ): Observable<Request> {
        return stateObservable
            .take(1)
            .map { evaluateStartPaymentPressed(pressed, it) }
    }

    // Gate for the pay button. Shakes on a zero entered amount; otherwise hides the keypad and
    // starts the payment flow.
    private fun evaluateStartPaymentPressed(
        pressed: StartPaymentPressed,
        state: State
    ): Request {
        // Reads the entered amountInCents, not totalAmountInCents, e.g. after Reset both are 0 and
        // the press shakes.
        return if (state.hipsPaymentRequest.amountInCents == 0) {
            publishEvent(Shake)
            Ignored()
        } else {
            hideKeyboard(pressed)
            startPaymentFlowRequest(pressed)
        }
    }

    // The request itself is not needed; only the latest state is, so startPayment uses the current
    // device, currency and settings.
    private fun takeState(
        flowRequest: StartPaymentFlow
    ): Observable<State> {
        return stateObservable.take(1)
    }

    private fun ignoreThrowable(
        throwable: Throwable
    ): Ignored {
        return Ignored()
    }

    // Terminal results that drive the flow become typed requests. The three card-entry starts
    // report the terminal's grossAmount as AmountUpdated, which replaces only the displayed total
    // while the entered amount stays as it was.
    private fun paymentResultToRequest(
        result: OnPaymentResult
    ): Request {
        return when (val paymentResult = result.paymentResult) {
            is PaymentResult.ContactingAcquirer -> TransactionInProgress
            is PaymentResult.PaymentTransaction -> TransactionComplete(paymentResult.result)
            is PaymentResult.Failure -> TransactionFailed(paymentResult.paymentFailure)
            is PaymentResult.TipFlowStart -> TipFlowStart
            is PaymentResult.TipFlowComplete -> TipFlowComplete
            is PaymentResult.OfflineTransactionStored -> OfflineTransactionStored
            is PaymentResult.StartContactlessTransaction -> AmountUpdated(paymentResult.paymentBundle.grossAmount)
            is PaymentResult.StartChipTransaction -> AmountUpdated(paymentResult.paymentBundle.grossAmount)
            is PaymentResult.StartSwipeTransaction -> AmountUpdated(paymentResult.paymentBundle.grossAmount)
            else -> Ignored()
        }
    }

    // Every terminal payment result is written to the logger before it enters the request stream.
    private fun toOnPaymentResult(result: PaymentResult): OnPaymentResult {
        logger.log(TAG, "PaymentResult: $result")
        return OnPaymentResult(paymentResult = result)
    }

    // Tells the screen about approval or decline at once, then waits 2000 ms on the io scheduler
    // before closing the terminal session. The state used after the delay is the snapshot taken
    // before it.
    private fun onTransactionComplete(
        request: TransactionComplete
    ): Observable<Any> {
        return stateObservable
            .take(1)
            .doOnNext { notifyTransactionComplete(request, it) }
            .delay(2000, TimeUnit.MILLISECONDS, schedulerProvider.io())
            .switchMap { startTransactionComplete(request, it) }
    }

    private fun notifyTransactionComplete(
        request: TransactionComplete,
        state: State
    ) {
        // Declines keep the terminal's error message and map its errorCode to a decline code
        // through getReason.
        if (request.result.hipsTransactionResult.transactionApproved) {
            publishEvent(OnPaymentApproved)
        } else {
            publishEvent(
                OnPaymentDeclined(
                    HipsException(
                        hipsDeclineErrorCode = HipsDeclineErrorCode.getReason(request.result.hipsTransactionResult.errorCode),
                        errorMessage = request.result.hipsTransactionResult.errorMessage
                    )
                )
            )
        }
    }

    // Closes the session using the snapshot's isPaymentInProgress; without a stored device it
    // reports a missing terminal instead.
    private fun startTransactionComplete(
        request: TransactionComplete,
        state: State
    ): Observable<Any> {
        return state.currentTerminalDevice
            ?.let { finishPaymentSession(it, state.isPaymentInProgress) }
            ?.map { transactionCompleteRequest(request, it) }
            ?: run {
                publishEvent(
                    OnTransactionFailed(
                        HipsUiTransaction.Result.Failed(
                            HipsException(
                                HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                                appContext.resources.getString(R.string.hips_sdk_ui_decline_error_default_terminal_not_found)
                            )
                        )
                    )
                )
                Observable.just(Ignored())
            }
    }

    // OnTransactionCompleted is sent only once the terminal reports Disconnected; Disconnecting
    // and other results pass through and become Ignored downstream.
    private fun transactionCompleteRequest(
        request: TransactionComplete,
        any: Request,
    ): Any {
        return if (any is Disconnected) {
            publishEvent(OnTransactionCompleted(request.result))
        } else {
            any
        }
    }

    // Same timing as a completed transaction: decline event at once, session closed after 2000 ms.
    private fun onTransactionFailed(
        request: TransactionFailed
    ): Observable<Any> {
        return stateObservable
            .take(1)
            .doOnNext { notifyTransactionFailed(request, it) }
            .delay(2000, TimeUnit.MILLISECONDS, schedulerProvider.io())
            .switchMap { onTransactionFailedFinish(request, it) }
    }

    private fun notifyTransactionFailed(
        request: TransactionFailed,
        state: State
    ) {
        // The screen first gets OnPaymentDeclined, and after disconnection OnTransactionFailed
        // with the same failure.
        publishEvent(OnPaymentDeclined(request.resultFailure.hipsException))
    }

    private fun transactionFailedRequest(
        request: TransactionFailed,
        any: Request,
    ): Any {
        return if (any is Disconnected) {
            publishEvent(OnTransactionFailed(request.resultFailure))
        } else {
            any
        }
    }

    // Cancellation works on the latest snapshot, because the device and the in-progress flag
    // decide how the session is closed.
    private fun onCancelPress(
        press: CancelPress
    ): Observable<Request> {
        return stateObservable
            .take(1)
            .switchMap { cancelPayment(it) }
    }

    // Without a stored device nothing can be cancelled, so a missing terminal is reported instead.
    private fun cancelPayment(state: State): Observable<Request> {
        return state.currentTerminalDevice
            ?.let { finishPaymentSession(it, state.isPaymentInProgress) }
            ?.map { handleCancel(it) }
            ?: run {
                publishEvent(
                    OnTransactionFailed(
                        HipsUiTransaction.Result.Failed(
                            HipsException(
                                HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                                appContext.resources.getString(R.string.hips_sdk_ui_decline_error_default_terminal_not_found)
                            )
                        )
                    )
                )
                Observable.just(Ignored())
            }
    }

    // The screen is told to leave only after Disconnected; any other closing result is dropped
    // silently.
    private fun handleCancel(any: Request): Ignored {
        if (any is Disconnected) {
            publishEvent(HandleCancelPayment)
        }
        return Ignored()
    }

    // Shared session teardown used by complete, failed and cancel. The terminal work is subscribed
    // on io and results are delivered on the ui scheduler, so the events published downstream are
    // sent from the ui scheduler.
    private fun finishPaymentSession(
        terminalDevice: TerminalDevice,
        isPaymentInProgress: Boolean
    ): Observable<Request> {
        return terminalDevice
            .finishPaymentSession(isPaymentInProgress)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .map { paymentResultToRequest(it) }
    }

    // Overload for teardown results: only the two disconnect states become typed requests;
    // everything else becomes Ignored carrying the result's text.
    private fun paymentResultToRequest(result: PaymentResult): Request {
        return if (result is PaymentResult.OnConnectionResult) {
            when (result.connectionResult) {
                is ConnectionResult.Disconnecting -> Disconnecting
                is ConnectionResult.Disconnected -> Disconnected
                else -> Ignored(result.toString())
            }
        } else {
            Ignored(result.toString())
        }
    }

    // Adds a keypad entry to the currently entered amount read from one state snapshot.
    private fun onAdd(
        add: Add
    ) : Observable<Request> {
        return stateObservable
            .take(1)
            .map { addAmount(add, it) }
    }

    private fun addAmount(
        add: Add,
        state: State
    ): Update {
        // Starts from amountInCents, not the displayed total, so a terminal-reported gross amount
        // is not carried into keypad edits.
        val money = Money(state.hipsPaymentRequest.amountInCents)
        return Update(newMoney = money.add(add.money))
    }

    private fun onDelete(
        delete: Delete
    ) : Observable<Request> {
        return stateObservable
            .take(1)
            .map { subtractAmount(it) }
    }

    // Removes from the entered amount using Money.subtract, with no argument given from this
    // class.
    private fun subtractAmount(state: State): Update {
        val money = Money(state.hipsPaymentRequest.amountInCents)
        return Update(newMoney = money.subtract())
    }

    // Clears both the entered amount and the total to 0 through the Update branch of the reducer.
    private fun resetAmount(
        reset: Reset
    ): Update {
        return Update(newMoney = Money(0))
    }
}
