/*
 * Runs a terminal maintenance flow in three stages: it finds the default terminal, loads its
 * configuration, injects keys and then runs a parameter or software update, keeping progress in an
 * immutable State. Requests pass through the reducer, which copies State. The side-effect streams
 * built in init react to chosen requests, read the current state once, call the terminal and turn
 * each result back into a request. Each stage's Success result fires the next stage: Setup,
 * DeviceFound, config Success, StartKeyInjection, injection Success, StartParamUpdate, check
 * Success, FinalizeCheckParams. DoneBtnPressed turns the final isFlowComplete flag into an Event.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.paramupdate

import com.obdatra.sdk.core.HipsCore
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.model.ConfigResult
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.ParamUpdateBundle
import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.core.internal.model.TerminalParams
import com.obdatra.sdk.core.internal.result.CheckParamResult
import com.obdatra.sdk.core.internal.result.ConnectionResult
import com.obdatra.sdk.core.internal.result.DeviceStoreResult
import com.obdatra.sdk.core.internal.result.InjectKeyResult
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.ui.internal.base.BaseInteractor
import com.obdatra.sdk.hips.ui.internal.reducer.StateReducer
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * The starting state has no results, an Idle connection and an empty bundle. Only
 * isConfigInProgress starts true, so the config stage shows as running before any config result
 * arrives. The reducer never changes connectionResult.
 */
class HipsUiParameterUpdateInteractor(
    private val hipsCore: HipsCore,
    private val logger: Logger
) : BaseInteractor<HipsUiParameterUpdateInteractor.State, HipsUiParameterUpdateInteractor.Request,
        HipsUiParameterUpdateInteractor.Event>(
    State(
        configResult = null,
        injectKeyResult = null,
        checkParamResult = null,
        connectionResult = ConnectionResult.Idle,
        paramUpdateBundle = ParamUpdateBundle.EMPTY,
        currentTerminalDevice = null,
        isFlowComplete = false,
        isConfigLoading = false,
        isConfigInProgress = true,
        isConfigSuccessful = false,
        isConfigError = false,
        isKeyInjectLoading = false,
        isKeyInjectInProgress = false,
        isKeyInjectSuccessful = false,
        isKeyInjectError = false,
        isCheckParamLoading = false,
        isCheckParamUpdateInProgress = false,
        isCheckParamUpdateSuccessful = false,
        isCheckParamUpdateError = false,
        terminalParams = null,
        error = null
    ),
    object : StateReducer<State, Request> {
        /**
         * A pure function that maps the old state and one request to a new copy. It never calls
         * the terminal; the streams in init do that.
         */
        override fun apply(state: State, request: Request): State {
            // Ignored is what the side-effect streams emit when a result should not move the flow
            // on. Leaving it out of the log keeps the log to real requests.
            if (request !is Request.Ignored) {
                logger.log("HipsUiParameterUpdateInteractor", "New request: $request")
            }

            // Trigger requests such as StartKeyInjection, StartParamUpdate and DoneBtnPressed fall
            // to the final else and leave the state as it is. They matter only to the side-effect
            // streams.
            return when (request) {
                is Request.Setup -> state.copy(
                    paramUpdateBundle = request.paramUpdateBundle
                )

                is Request.DeviceFound -> state.copy(
                    currentTerminalDevice = request.currenTerminalDevice
                )

                is Request.Failure -> state.copy(
                    isFlowComplete = false,
                    error = request.error
                )

                is Request.FinalizeCheckParams -> state.copy(
                    isFlowComplete = true
                )

                is Request.OnConfigResult -> {
                    // For the four known config subtypes exactly one of the four config flags ends
                    // up true; any other subtype only stores the result and keeps the old flags.
                    // Initializing also clears the injection and check results, so a restarted
                    // config does not show stale later stages.
                    when (request.configResult) {
                        is ConfigResult.Initializing -> state.copy(
                            configResult = request.configResult,
                            injectKeyResult = null,
                            checkParamResult = null,
                            isConfigLoading = true,
                            isConfigInProgress = false,
                            isConfigSuccessful = false,
                            isConfigError = false
                        )
                        is ConfigResult.InProgress -> state.copy(
                            configResult = request.configResult,
                            isConfigLoading = false,
                            isConfigInProgress = true,
                            isConfigSuccessful = false,
                            isConfigError = false
                        )
                        is ConfigResult.Success -> state.copy(
                            configResult = request.configResult,
                            isConfigLoading = false,
                            isConfigInProgress = false,
                            isConfigSuccessful = true,
                            isConfigError = false,
                            terminalParams = request.configResult.terminalParams
                        )
                        is ConfigResult.Failure -> state.copy(
                            configResult = request.configResult,
                            isConfigLoading = false,
                            isConfigInProgress = false,
                            isConfigSuccessful = false,
                            isConfigError = true,
                            error = request.configResult.error
                        )
                        else -> state.copy(
                            configResult = request.configResult
                        )
                    }
                }

                is Request.OnInjectionResult -> {
                    // Injection Initializing clears configResult and checkParamResult but keeps
                    // terminalParams, which the parameter update still needs later. Failure copies
                    // its error into the shared error field.
                    when (request.injectKeyResult) {
                        is InjectKeyResult.Initializing -> state.copy(
                            configResult = null,
                            injectKeyResult = request.injectKeyResult,
                            checkParamResult = null,
                            isKeyInjectLoading = true,
                            isKeyInjectInProgress = false,
                            isKeyInjectSuccessful = false,
                            isKeyInjectError = false
                        )

                        is InjectKeyResult.InProgress -> state.copy(
                            injectKeyResult = request.injectKeyResult,
                            isKeyInjectLoading = false,
                            isKeyInjectInProgress = true,
                            isKeyInjectSuccessful = false,
                            isKeyInjectError = false
                        )

                        is InjectKeyResult.InjectionSuccess -> state.copy(
                            injectKeyResult = request.injectKeyResult,
                            isKeyInjectLoading = false,
                            isKeyInjectInProgress = false,
                            isKeyInjectSuccessful = true,
                            isKeyInjectError = false
                        )

                        is InjectKeyResult.Failure -> state.copy(
                            injectKeyResult = request.injectKeyResult,
                            isKeyInjectLoading = false,
                            isKeyInjectInProgress = false,
                            isKeyInjectSuccessful = false,
                            isKeyInjectError = true,
                            error = request.injectKeyResult.error
                        )

                        else -> state.copy(
                            injectKeyResult = request.injectKeyResult
                        )
                    }
                }

                is Request.OnCheckParamResult -> {
                    // Check Initializing clears both earlier results. The error field is set only
                    // by a Failure and is never cleared by a later Success, so it can outlive the
                    // stage that set it.
                    when (request.checkParamResult) {
                        is CheckParamResult.Initializing ->
                            state.copy(
                                configResult = null,
                                injectKeyResult = null,
                                checkParamResult = request.checkParamResult,
                                isCheckParamLoading = true,
                                isCheckParamUpdateInProgress = false,
                                isCheckParamUpdateSuccessful = false,
                                isCheckParamUpdateError = false
                            )
                        is CheckParamResult.InProgress ->
                            state.copy(
                                checkParamResult = request.checkParamResult,
                                isCheckParamLoading = false,
                                isCheckParamUpdateInProgress = true,
                                isCheckParamUpdateSuccessful = false,
                                isCheckParamUpdateError = false
                            )
                        is CheckParamResult.Success ->
                            state.copy(
                                checkParamResult = request.checkParamResult,
                                isCheckParamLoading = false,
                                isCheckParamUpdateInProgress = false,
                                isCheckParamUpdateSuccessful = true,
                                isCheckParamUpdateError = false
                            )
                        is CheckParamResult.Failure ->
                            state.copy(
                                checkParamResult = request.checkParamResult,
                                isCheckParamLoading = false,
                                isCheckParamUpdateInProgress = false,
                                isCheckParamUpdateSuccessful = false,
                                isCheckParamUpdateError = true,
                                error = request.checkParamResult.error
                            )
                        else -> state.copy(
                            checkParamResult = request.checkParamResult
                        )
                    }
                }

                else -> state
            }
        }
    }
) {
    companion object {
        private val TAG: String = javaClass.simpleName
    }

    // Each stage has a last result, plus Loading, InProgress, Successful and Error flags taken
    // from it. Only a config Success sets terminalParams, and only FinalizeCheckParams sets
    // isFlowComplete to true.
    data class State(
        val configResult: ConfigResult?,
        val injectKeyResult: InjectKeyResult?,
        val checkParamResult: CheckParamResult?,
        val connectionResult: ConnectionResult,
        val paramUpdateBundle: ParamUpdateBundle,
        val currentTerminalDevice: TerminalDevice?,
        val isFlowComplete: Boolean,
        val isConfigLoading: Boolean,
        val isConfigInProgress: Boolean,
        val isConfigSuccessful: Boolean,
        val isConfigError: Boolean,
        val isKeyInjectLoading: Boolean,
        val isKeyInjectInProgress: Boolean,
        val isKeyInjectSuccessful: Boolean,
        val isKeyInjectError: Boolean,
        val isCheckParamLoading: Boolean,
        val isCheckParamUpdateInProgress: Boolean,
        val isCheckParamUpdateSuccessful: Boolean,
        val isCheckParamUpdateError: Boolean,
        val terminalParams: TerminalParams?,
        val error: HipsException?
    )

    // Setup and DoneBtnPressed come from outside. The On*Result requests wrap terminal results,
    // and StartKeyInjection, StartParamUpdate and FinalizeCheckParams are emitted by the
    // side-effect streams to link the stages.
    sealed class Request {
        object Ignored : Request()
        data class Setup(val paramUpdateBundle: ParamUpdateBundle) : Request()
        object StartTerminalConfig : Request()
        object StartKeyInjection : Request()
        object StartParamUpdate : Request()
        object DoneBtnPressed : Request()
        data class DeviceFound(val currenTerminalDevice: TerminalDevice) : Request()
        object DeviceNotFound : Request()
        data class OnConfigResult(val configResult: ConfigResult) : Request()
        data class OnInjectionResult(val injectKeyResult: InjectKeyResult) : Request()
        data class OnCheckParamResult(val checkParamResult: CheckParamResult) : Request()
        data class Failure(val error: HipsException) : Request()
        object FinalizeCheckParams : Request()
    }

    // Events are published only by the onDone stream, when the user closes the dialog.
    sealed class Event {
        data class ParamsUpdateSuccessful(val isSuccessful: Boolean) : Event()
        object CancelUpdate : Event()
    }

    // Set once in init by merging every side-effect stream; subscribe hands it to the base class.
    private val allSideEffects: Observable<Request>

    init {
        // switchMap drops a device lookup still running when a new Setup arrives. A found default
        // device becomes DeviceFound, a missing one becomes a TECHNICAL_ERROR Failure, and any
        // other store result becomes Ignored.
        val onStartSetupSideEffect = requestObservable.ofType(Request.Setup::class.java)
            .switchMap {
                hipsCore.getDefaultDevice()
            }
            .map {
                when (it) {
                    is DeviceStoreResult.DefaultDevice -> Request.DeviceFound(it.defaultTerminal)
                    is DeviceStoreResult.DefaultDeviceNotFound -> Request.Failure(
                        HipsException(HipsDeclineErrorCode.TECHNICAL_ERROR, "Terminal missing")
                    )
                    else -> Request.Ignored
                }
            }

        // Device found, get config
        val onDeviceFoundSideEffect = requestObservable.ofType(Request.DeviceFound::class.java)
            .switchMap {
                // take(1) reads one state value and completes, so later state changes do not
                // restart the config call. The next step checks that this value already holds the
                // device.
                stateObservable.take(1)
            }
            .switchMap { currentState ->
                if (currentState.currentTerminalDevice == null) {
                    Observable.just(
                        Request.Failure(
                            HipsException(
                                HipsDeclineErrorCode.TECHNICAL_ERROR,
                                "Terminal params missing"
                            )
                        )
                    )
                } else {
                    logger.log(TAG, "getTerminalConfig with delay")
                    // The config call starts after a 500 ms delay. A new DeviceFound during that
                    // wait cancels the pending call through switchMap.
                    Observable.just(Unit)
                        .delay(500, TimeUnit.MILLISECONDS)
                        .switchMap {
                            logger.log(TAG, "getTerminalConfig delayed")
                            // Uses the cashier token from the Setup bundle. Each ConfigResult
                            // emitted, from Initializing to Success or Failure, becomes an
                            // OnConfigResult, so the reducer tracks every step.
                            currentState.currentTerminalDevice.getTerminalConfig(
                                true,
                                currentState.paramUpdateBundle.cashierToken
                            )
                                .map {
                                    Request.OnConfigResult(it)
                                }
                        }
                }
            }

        // Only a config Success moves on to key injection. A Failure stops the flow after the
        // reducer records its error, and the in-between results are ignored here.
        val onTerminalConfigResultSideEffect = requestObservable.ofType(Request.OnConfigResult::class.java)
            .map {
                if (it.configResult is ConfigResult.Success) {
                    Request.StartKeyInjection
                } else {
                    Request.Ignored
                }
            }

        // Key injection
        val onConfigSuccessfulSideEffect = requestObservable.ofType(Request.StartKeyInjection::class.java)
            .switchMap {
                // Reads the state once, like the config step. The device was stored when
                // DeviceFound was reduced, earlier in the flow.
                stateObservable.take(1)
            }
            .switchMap { currentState ->
                if (currentState.currentTerminalDevice == null) {
                    Observable.just(
                        Request.Failure(
                            HipsException(
                                HipsDeclineErrorCode.TECHNICAL_ERROR,
                                "Terminal params missing"
                            )
                        )
                    )
                } else {
                    // Waits the same 500 ms before injection. Every injection result is fed back
                    // so the reducer can update the injection flags.
                    Observable.just(Unit)
                        .delay(500, TimeUnit.MILLISECONDS)
                        .switchMap {
                            currentState.currentTerminalDevice.startInjectKeyFlow()
                                .map {
                                    Request.OnInjectionResult(it)
                                }
                        }
                }
            }

        val onInjectionResultSideEffect = requestObservable.ofType(Request.OnInjectionResult::class.java)
            .map {
                // Only InjectionSuccess starts the parameter update. Any other injection result is
                // ignored and the flow waits at this point.
                if (it.injectKeyResult is InjectKeyResult.InjectionSuccess) {
                    Request.StartParamUpdate
                } else {
                    Request.Ignored
                }
            }

        // Param update
        val onParamUpdateSideEffect = requestObservable.ofType(Request.StartParamUpdate::class.java)
            .switchMap {
                // One snapshot gives both the device and the terminalParams stored by the earlier
                // config Success.
                stateObservable.take(1)
            }
            .switchMap { currentState ->
                if (currentState.currentTerminalDevice == null) {
                    Observable.just(
                        Request.Failure(
                            HipsException(
                                HipsDeclineErrorCode.TECHNICAL_ERROR,
                                "Terminal missing"
                            )
                        )
                    )
                } else if (currentState.terminalParams == null) {
                    // terminalParams is null when no config Success has been reduced, for example
                    // when StartParamUpdate arrives with no config step before it.
                    Observable.just(
                        Request.Failure(
                            HipsException(
                                HipsDeclineErrorCode.TECHNICAL_ERROR,
                                "Terminal params missing"
                            )
                        )
                    )
                } else {
                    Observable.just(Unit)
                        .delay(500, TimeUnit.MILLISECONDS)
                        .switchMap {
                            // Builds a new bundle from the terminal's own OS version, MPI version
                            // and pedConfig, plus the cashier token from the Setup bundle. Only
                            // the token is taken from the caller's bundle.
                            currentState.currentTerminalDevice.startSoftwareUpdateFlow(
                                ParamUpdateBundle(
                                    currentState.terminalParams.softwareInfo.osVersion,
                                    currentState.terminalParams.softwareInfo.mpiVersion,
                                    currentState.terminalParams.pedConfig,
                                    currentState.paramUpdateBundle.cashierToken
                                )
                            ).map { checkParamResult ->
                                Request.OnCheckParamResult(checkParamResult)
                            }
                        }
                }
            }

        val onParamUpdateResultSideEffect = requestObservable.ofType(Request.OnCheckParamResult::class.java)
            .map {
                // A check Success leads to FinalizeCheckParams, which sets isFlowComplete. Any
                // other result leaves the flow incomplete, so Done later reports a cancel.
                if (it.checkParamResult is CheckParamResult.Success) {
                    Request.FinalizeCheckParams
                } else {
                    Request.Ignored
                }
            }

        // On Done, the current state is read once. ParamsUpdateSuccessful is published only when
        // isFlowComplete is true, so its flag is always true. Otherwise, as during a running stage
        // or after a Failure, CancelUpdate is published. The request is then mapped to Ignored, so
        // the reducer does nothing.
        val onDone = requestObservable.ofType(Request.DoneBtnPressed::class.java)
            .switchMap {
                stateObservable.take(1)
            }.doOnNext { currentState ->
                if (currentState.isFlowComplete) {
                    publishEvent(Event.ParamsUpdateSuccessful(currentState.isFlowComplete))
                } else {
                    publishEvent(Event.CancelUpdate)
                }
            }.map {
                Request.Ignored
            }

        // The streams are merged so all of them listen at once. A stage's result request reaches
        // both the reducer and the stream that starts the next stage.
        allSideEffects = Observable.mergeArray(
            onStartSetupSideEffect,
            onDeviceFoundSideEffect,
            onTerminalConfigResultSideEffect,
            onConfigSuccessfulSideEffect,
            onInjectionResultSideEffect,
            onParamUpdateSideEffect,
            onParamUpdateResultSideEffect,
            onDone
        )
    }

    // The side effects are wired only here, by passing the merged stream to the base class's
    // publish. The returned Disposable is the handle that belongs to the caller.
    override fun subscribe(): Disposable {
        return publish(allSideEffects)
    }
}
