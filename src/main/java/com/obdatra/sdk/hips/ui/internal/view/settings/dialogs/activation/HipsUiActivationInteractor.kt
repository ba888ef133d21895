/*
 * Runs terminal setup as a reactive state machine. A Setup request loads the stored device, and
 * DeviceFound starts activation. Terminal config, parameter update and key injection each start
 * only when the step before reports success. The reducer turns each request into a new immutable
 * State. The flows built in init listen for one request type, read a single State snapshot, call
 * the TerminalDevice after a 500 ms delay and map its results back into Requests. The link, done
 * and cancel buttons publish Events instead. The chain advances only if requests emitted by the
 * merged stream reach requestObservable again.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.activation

import com.obdatra.sdk.core.HipsCore
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.model.ActivationBundle
import com.obdatra.sdk.core.internal.model.ConfigResult
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.ParamUpdateBundle
import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.core.internal.model.TerminalParams
import com.obdatra.sdk.core.internal.result.ActivationResult
import com.obdatra.sdk.core.internal.result.CheckParamResult
import com.obdatra.sdk.core.internal.result.ConnectionResult
import com.obdatra.sdk.core.internal.result.DeviceStoreResult
import com.obdatra.sdk.core.internal.result.InjectKeyResult
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.common.model.HipsSettingsRequest
import com.obdatra.sdk.hips.ui.internal.base.BaseInteractor
import com.obdatra.sdk.hips.ui.internal.reducer.StateReducer
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * The initial state has no device, no step results, every flag false and connectionResult Idle.
 * Its ActivationBundle wraps a HipsSettingsRequest built from null, so activation and config read
 * that bundle until a Setup request replaces it.
 */
internal class HipsUiActivationInteractor(
    private val hipsCore: HipsCore,
    private val logger: Logger,
) : BaseInteractor<HipsUiActivationInteractor.State, HipsUiActivationInteractor.Request, HipsUiActivationInteractor.Event>(
    initialState = State(
        activationResult = null,
        injectKeyResult = null,
        checkParamResult = null,
        configResult = null,
        connectionResult = ConnectionResult.Idle,
        currentTerminalDevice = null,
        isFlowComplete = false,
        isActivationLoading = false,
        isActivationInProgress = false,
        isActivationSuccessful = false,
        isActivationError = false,
        isConfigLoading = false,
        isConfigInProgress = false,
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
        activationCode = "",
        activationToken = "",
        activationBundle = ActivationBundle(HipsSettingsRequest(null), ""),
        terminalParams = null,
        error = null
    ),
    stateReducer = object : StateReducer<State, Request> {
        /**
         * For each step, every handled result branch sets exactly one of the step's four flags
         * (loading, in progress, successful, error) to true and stores the payload in that step's
         * result field. Failure branches also write error, and no branch clears it, so error keeps
         * the latest failure until another one replaces it.
         */
        override fun apply(state: State, request: Request): State {
            // Ignored is left out of the log because the button flows and every non-success
            // mapping emit it on each pass.
            if (request !is Request.Ignored) logger.log("HipsUiActivationInteractor", "New request: $request")
            return with(state) {
            // Requests without a branch fall to else and return the state unchanged. These are
            // DeviceNotFound, ConnectionWithTerminalFailed, the Start* requests, the button
            // requests and Ignored.
            when (request) {
                is Request.Setup -> {
                    // The bundle stored here is later read from the snapshot by activation (whole
                    // bundle) and by config and param update (cashierToken).
                    copy(activationBundle = request.activationBundle)
                }
                is Request.DeviceFound -> {
                    // Every side-effect flow reads the device from this field. A step that starts
                    // while it is still null emits Failure "Terminal missing" instead of calling
                    // the terminal.
                    copy(currentTerminalDevice = request.currenTerminalDevice)
                }
                is Request.OnActivationResult -> {
                    // Initializing nulls the other three step results but leaves their flags
                    // alone. CodeReceived stores code and token without touching any flag.
                    // Complete overwrites the token, so a CodeReceived carrying token A followed
                    // by a Complete carrying token B leaves B for the done button.
                    when (val result = request.activationResult) {
                        is ActivationResult.Initializing -> copy(
                            activationResult = result,
                            injectKeyResult = null,
                            checkParamResult = null,
                            configResult = null,
                            isActivationLoading = true,
                            isActivationInProgress = false,
                            isActivationSuccessful = false,
                            isActivationError = false
                        )
                        is ActivationResult.InProgress -> copy(
                            activationResult = result,
                            isActivationLoading = false,
                            isActivationInProgress = true,
                            isActivationSuccessful = false,
                            isActivationError = false
                        )
                        is ActivationResult.CodeReceived -> copy(
                            activationResult = result,
                            activationCode = result.activationCode,
                            activationToken = result.activationToken
                        )
                        is ActivationResult.Complete -> copy(
                            activationResult = result,
                            isActivationLoading = false,
                            isActivationInProgress = false,
                            isActivationSuccessful = true,
                            isActivationError = false,
                            activationToken = result.activationToken
                        )
                        is ActivationResult.Failure -> copy(
                            activationResult = result,
                            isActivationLoading = false,
                            isActivationInProgress = false,
                            isActivationSuccessful = false,
                            isActivationError = true,
                            error = result.error
                        )
                        else -> copy(activationResult = result)
                    }
                }
                is Request.OnConfigResult -> {
                    // Config Initializing also nulls activationResult, so once config starts only
                    // configResult is held. Success copies terminalParams, which
                    // updateParamsDelayed needs before it can run the software update.
                    when (val result = request.configResult) {
                        is ConfigResult.Initializing -> copy(
                            activationResult = null,
                            injectKeyResult = null,
                            checkParamResult = null,
                            configResult = result,
                            isConfigLoading = true,
                            isConfigInProgress = false,
                            isConfigSuccessful = false,
                            isConfigError = false
                        )
                        is ConfigResult.InProgress -> copy(
                            configResult = result,
                            isConfigLoading = false,
                            isConfigInProgress = true,
                            isConfigSuccessful = false,
                            isConfigError = false
                        )
                        is ConfigResult.Success -> copy(
                            configResult = result,
                            isConfigLoading = false,
                            isConfigInProgress = false,
                            isConfigSuccessful = true,
                            isConfigError = false,
                            terminalParams = result.terminalParams
                        )
                        is ConfigResult.Failure -> copy(
                            configResult = result,
                            isConfigLoading = false,
                            isConfigInProgress = false,
                            isConfigSuccessful = false,
                            isConfigError = true,
                            error = result.error
                        )
                        else -> copy(configResult = result)
                    }
                }
                is Request.OnInjectionResult -> {
                    // InjectionSuccess is the only result that toFinalizeRequest turns into
                    // FinalizeActivation. That in turn sets isFlowComplete, which the done button
                    // checks.
                    when (val result = request.injectKeyResult) {
                        is InjectKeyResult.Initializing -> copy(
                            activationResult = null,
                            injectKeyResult = result,
                            checkParamResult = null,
                            configResult = null,
                            isKeyInjectLoading = true,
                            isKeyInjectInProgress = false,
                            isKeyInjectSuccessful = false,
                            isKeyInjectError = false
                        )
                        is InjectKeyResult.InProgress -> copy(
                            injectKeyResult = result,
                            isKeyInjectLoading = false,
                            isKeyInjectInProgress = true,
                            isKeyInjectSuccessful = false,
                            isKeyInjectError = false
                        )
                        is InjectKeyResult.InjectionSuccess -> copy(
                            injectKeyResult = result,
                            isKeyInjectLoading = false,
                            isKeyInjectInProgress = false,
                            isKeyInjectSuccessful = true,
                            isKeyInjectError = false
                        )
                        is InjectKeyResult.Failure -> copy(
                            injectKeyResult = result,
                            isKeyInjectLoading = false,
                            isKeyInjectInProgress = false,
                            isKeyInjectSuccessful = false,
                            isKeyInjectError = true,
                            error = result.error
                        )
                        else -> copy(injectKeyResult = result)
                    }
                }
                is Request.OnCheckParamResult -> {
                    // Same four-flag pattern as the other steps. Only Success leads to
                    // StartKeyInjection through toKeyInjectionRequest.
                    when (val result = request.checkParamResult) {
                        is CheckParamResult.Initializing -> copy(
                            activationResult = null,
                            injectKeyResult = null,
                            checkParamResult = result,
                            configResult = null,
                            isCheckParamLoading = true,
                            isCheckParamUpdateInProgress = false,
                            isCheckParamUpdateSuccessful = false,
                            isCheckParamUpdateError = false
                        )
                        is CheckParamResult.InProgress -> copy(
                            checkParamResult = result,
                            isCheckParamLoading = false,
                            isCheckParamUpdateInProgress = true,
                            isCheckParamUpdateSuccessful = false,
                            isCheckParamUpdateError = false
                        )
                        is CheckParamResult.Success -> copy(
                            checkParamResult = result,
                            isCheckParamLoading = false,
                            isCheckParamUpdateInProgress = false,
                            isCheckParamUpdateSuccessful = true,
                            isCheckParamUpdateError = false
                        )
                        is CheckParamResult.Failure -> copy(
                            checkParamResult = result,
                            isCheckParamLoading = false,
                            isCheckParamUpdateInProgress = false,
                            isCheckParamUpdateSuccessful = false,
                            isCheckParamUpdateError = true,
                            error = result.error
                        )
                        else -> copy(checkParamResult = result)
                    }
                }
                is Request.FinalizeActivation -> copy(isFlowComplete = true)
                is Request.Failure -> copy(isFlowComplete = false, error = request.error)
                else -> this
            }
            }
        }
    }
) {
    // Immutable snapshot of the whole flow. The reducer replaces it with copy, and side effects
    // read it through stateObservable.take(1) rather than holding fields of their own.
    data class State(
        val activationResult: ActivationResult?,
        val injectKeyResult: InjectKeyResult?,
        val checkParamResult: CheckParamResult?,
        val configResult: ConfigResult?,
        val connectionResult: ConnectionResult,
        val currentTerminalDevice: TerminalDevice?,
        val isFlowComplete: Boolean,
        val isActivationLoading: Boolean,
        val isActivationInProgress: Boolean,
        val isActivationSuccessful: Boolean,
        val isActivationError: Boolean,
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
        val activationCode: String,
        val activationToken: String,
        val activationBundle: ActivationBundle,
        val terminalParams: TerminalParams?,
        val error: HipsException?,
    )

    // Requests serve both as input to the reducer and as the messages that link the side-effect
    // flows into one chain.
    sealed class Request {
        /**
         * Emitted by the caller to begin. It triggers deviceFlow and stores the bundle.
         */
        data class Setup(val activationBundle: ActivationBundle) : Request()

        /**
         * Emitted by deviceFlow. The reducer stores the device first, and then activateFlow starts
         * activation from a state snapshot.
         */
        data class DeviceFound(val currenTerminalDevice: TerminalDevice) : Request()
        /**
         * Emitted when no default device is stored. Neither the reducer nor any flow handles it,
         * so the chain stops here.
         */
        object DeviceNotFound : Request()

        data class ConnectionWithTerminalFailed(val errorResult: ConnectionResult) : Request()

        object StartActivation : Request()
        /**
         * Wraps each activation result. Only a Complete result moves the chain on, to
         * StartTerminalConfig.
         */
        data class OnActivationResult(val activationResult: ActivationResult) : Request()
        /**
         * Published as an OpenActivationLink event, then mapped to Ignored.
         */
        object ActivationLinkPressed : Request()
        /**
         * Reads the state and publishes either ActivationSuccessful or CancelActivation.
         */
        object DoneActivationPressed : Request()

        /**
         * Emitted only after ActivationResult.Complete.
         */
        object StartTerminalConfig : Request()
        data class OnConfigResult(val configResult: ConfigResult) : Request()

        /**
         * Emitted only after ConfigResult.Success.
         */
        object StartParamUpdate : Request()
        data class OnCheckParamResult(val checkParamResult: CheckParamResult) : Request()

        /**
         * Emitted only after CheckParamResult.Success.
         */
        object StartKeyInjection : Request()
        data class OnInjectionResult(val injectKeyResult: InjectKeyResult) : Request()

        /**
         * Feedback value for steps with nothing to continue. The reducer returns the state
         * unchanged, and nothing is logged.
         */
        object Ignored : Request()
        /**
         * Disconnects the terminal. CancelActivation is published only when the disconnect reports
         * Disconnected.
         */
        object CancelActivationPressed : Request()

        /**
         * Emitted when a step finds no device or no terminal params. It stores the error and
         * resets isFlowComplete to false.
         */
        data class Failure(val error: HipsException) : Request()

        /**
         * Emitted after InjectionSuccess. It is the only request that sets isFlowComplete to true.
         */
        object FinalizeActivation : Request()
    }

    // One-off outputs published to the UI through publishEvent, separate from State.
    sealed class Event {
        data class OpenActivationLink(val activationUrl: String) : Event()
        /**
         * Carries the token kept in State, which is the token from the last Complete or
         * CodeReceived result.
         */
        data class ActivationSuccessful(val activationToken: String) : Event()

        /**
         * Published by the done button when the flow is not finished, and by cancel after a
         * Disconnected result.
         */
        object CancelActivation : Event()
    }

    // The merged stream of every flow below. It is assigned once in init and subscribed through
    // publish.
    private val allSideEffects: Observable<Request>

    // Chains the steps: device lookup, activation, terminal config, param update and key injection
    init {
        // With switchMap, a second Setup cancels a device lookup still in flight.
        val deviceFlow =
            requestObservable
                .ofType(Request.Setup::class.java)
                .switchMap { fetchDevice(it) }
                .map { it.toDeviceRequest() }
        // take(1) gives exactly one snapshot per DeviceFound. A newer DeviceFound cancels the
        // pending delay or the running activation.
        val activateFlow =
            requestObservable
                .ofType(Request.DeviceFound::class.java)
                .switchMap { takeStateForDevice(it) }
                .switchMap { activateDelayed(it) }
        // Each map flow turns one step's result into the next step's Start request, or into
        // Ignored when the result is anything but success.
        val startTerminalConfigFlow =
            requestObservable
                .ofType(Request.OnActivationResult::class.java)
                .map(::toTerminalConfigRequest)
        // Reads the snapshot after activation completes, so it sees the device and bundle already
        // stored.
        val terminalConfigFlow =
            requestObservable
                .ofType(Request.StartTerminalConfig::class.java)
                .switchMap { takeStateForTerminalConfig(it) }
                .switchMap { requestTerminalConfig(it) }
        val startParamUpdateFlow =
            requestObservable
                .ofType(Request.OnConfigResult::class.java)
                .map(::toParamUpdateRequest)
        // Its snapshot must already hold terminalParams from ConfigResult.Success, or it emits
        // Failure.
        val paramUpdateFlow =
            requestObservable
                .ofType(Request.StartParamUpdate::class.java)
                .switchMap { takeStateForParamUpdate(it) }
                .switchMap { updateParamsDelayed(it) }
        val validateUpdateFlow =
            requestObservable
                .ofType(Request.OnCheckParamResult::class.java)
                .map(::toKeyInjectionRequest)
        val keyInjectionFlow =
            requestObservable
                .ofType(Request.StartKeyInjection::class.java)
                .switchMap { takeStateForKeyInjection(it) }
                .switchMap { injectKeyDelayed(it) }
        // The last link of the chain. It emits FinalizeActivation after a successful injection.
        val onInjectionResultFlow =
            requestObservable
                .ofType(Request.OnInjectionResult::class.java)
                .map(::toFinalizeRequest)
        // doOnNext publishes the event before map turns the press into Ignored, so the press still
        // produces a Request.
        val openActivationLinkFlow =
            requestObservable
                .ofType(Request.ActivationLinkPressed::class.java)
                .doOnNext { openActivationLink(it) }
                .map { ignoreLinkPressed(it) }
        // Decides the outcome from a single snapshot taken when the button is pressed.
        val doneActivationFlow =
            requestObservable
                .ofType(Request.DoneActivationPressed::class.java)
                .switchMap { takeStateForDone(it) }
                .doOnNext { publishActivationOutcome(it) }
                .map { ignoreState(it) }
        // A second cancel press within the 500 ms delay restarts the timer through switchMap.
        val cancelActivationFlow =
            requestObservable
                .ofType(Request.CancelActivationPressed::class.java)
                .switchMap { takeStateForCancel(it) }
                .switchMap { disconnectAfterDelay(it) }

        // The merge order does not affect behaviour. Every flow runs concurrently, and requests
        // from all of them go out on one stream.
        allSideEffects = Observable.mergeArray<Request>(
            deviceFlow,
            activateFlow,
            startTerminalConfigFlow,
            terminalConfigFlow,
            startParamUpdateFlow,
            keyInjectionFlow,
            onInjectionResultFlow,
            paramUpdateFlow,
            validateUpdateFlow,
            openActivationLinkFlow,
            doneActivationFlow,
            cancelActivationFlow,
        )
    }

    // The returned Disposable ends every flow at once. None of them runs until this is called.
    override fun subscribe(): Disposable {
        return publish(allSideEffects)
    }

    // Looks up the device by the address in the Setup bundle.
    private fun fetchDevice(request: Request.Setup): ObservableSource<DeviceStoreResult> {
        return hipsCore.getDevice(request.activationBundle.deviceAddress)
    }

    // A default device becomes DeviceFound and a missing one becomes DeviceNotFound. Any other
    // store result is Ignored.
    private fun DeviceStoreResult.toDeviceRequest(): Request {
        return when (val result = this) {
            is DeviceStoreResult.DefaultDevice -> Request.DeviceFound(result.defaultTerminal)
            is DeviceStoreResult.DefaultDeviceNotFound -> Request.DeviceNotFound
            else -> Request.Ignored
        }
    }

    // The found request is not used, because the device is read from the state the reducer has
    // already updated.
    private fun takeStateForDevice(found: Request.DeviceFound): Observable<State> {
        return stateObservable.take(1)
    }

    // Checks for the device before waiting, so a missing device fails at once with TECHNICAL_ERROR
    // instead of after the delay.
    private fun activateDelayed(state: State): ObservableSource<out Request> {
        val device = state.currentTerminalDevice
        return if (device == null) {
            Observable.just(Request.Failure(HipsException(HipsDeclineErrorCode.TECHNICAL_ERROR, "Terminal missing")))
        } else {
            // delay without a scheduler argument runs on RxJava's computation scheduler, so the
            // activation call is made off the caller's thread.
            Observable.just(Unit)
                .delay(500, TimeUnit.MILLISECONDS)
                .switchMap { activateDevice(device, state, it) }
        }
    }

    // The Unit parameter only matches the switchMap lambda and carries no data.
    private fun activateDevice(
        device: TerminalDevice,
        state: State,
        ignored: Unit
    ): ObservableSource<out Request> {
        // Every ActivationResult the device emits is wrapped and fed back, including intermediate
        // ones like Initializing and CodeReceived.
        return device
            .startActivationFlow(state.activationBundle)
            .map(::toActivationRequest)
    }

    private fun toActivationRequest(result: ActivationResult): Request.OnActivationResult {
        return Request.OnActivationResult(result)
    }

    // Only Complete starts config. InProgress, CodeReceived and Failure all map to Ignored.
    private fun toTerminalConfigRequest(result: Request.OnActivationResult): Request {
        return if (result.activationResult is ActivationResult.Complete) {
            Request.StartTerminalConfig
        } else {
            Request.Ignored
        }
    }

    private fun takeStateForTerminalConfig(config: Request.StartTerminalConfig): Observable<State> {
        return stateObservable.take(1)
    }

    // Same guard-then-delay shape as activateDelayed. It logs once before the delay and once when
    // the call is made.
    private fun requestTerminalConfig(state: State): ObservableSource<out Request> {
        val device = state.currentTerminalDevice
        return if (device == null) {
            Observable.just(Request.Failure(HipsException(HipsDeclineErrorCode.TECHNICAL_ERROR, "Terminal missing")))
        } else {
            logger.log(TAG, "getTerminalConfig with delay")
            Observable.just(Unit)
                .delay(500, TimeUnit.MILLISECONDS)
                .switchMap { requestTerminalConfigDelayed(device, state, it) }
        }
    }

    private fun requestTerminalConfigDelayed(
        device: TerminalDevice,
        state: State,
        ignored: Unit
    ): ObservableSource<out Request> {
        logger.log(TAG, "getTerminalConfig delayed")
        // Passes true and the cashierToken from the stored bundle. Each ConfigResult is wrapped as
        // OnConfigResult.
        return device
            .getTerminalConfig(
                true,
                state.activationBundle.hipsSettingsRequest.cashierToken,
            )
            .map(::toConfigRequest)
    }

    private fun toConfigRequest(result: ConfigResult): Request.OnConfigResult {
        return Request.OnConfigResult(result)
    }

    // Only Success starts the parameter update, which then reads terminalParams from state.
    private fun toParamUpdateRequest(result: Request.OnConfigResult): Request {
        return if (result.configResult is ConfigResult.Success) {
            Request.StartParamUpdate
        } else {
            Request.Ignored
        }
    }

    private fun takeStateForParamUpdate(update: Request.StartParamUpdate): Observable<State> {
        return stateObservable.take(1)
    }

    // The two checks run in order: a missing device reports "Terminal missing" even when
    // terminalParams is also null.
    private fun updateParamsDelayed(state: State): ObservableSource<out Request> {
        val device = state.currentTerminalDevice
        return when {
            device == null -> {
                Observable.just(Request.Failure(HipsException(HipsDeclineErrorCode.TECHNICAL_ERROR, "Terminal missing")))
            }
            state.terminalParams == null -> {
                Observable.just(Request.Failure(HipsException(HipsDeclineErrorCode.TECHNICAL_ERROR, "Terminal params not found")))
            }
            else -> {
                // This branch is reached only when both the device and terminalParams are present
                // in this snapshot.
                Observable.just(Unit)
                    .delay(500, TimeUnit.MILLISECONDS)
                    .switchMap { runSoftwareUpdate(state, it) }
            }
        }
    }

    // The !! operators depend on updateParamsDelayed having checked the same snapshot for both
    // values.
    private fun runSoftwareUpdate(
        state: State,
        ignored: Unit
    ): ObservableSource<out Request> {
        // Builds the update bundle from the OS and MPI versions and PED config in terminalParams,
        // plus the cashierToken.
        return state.currentTerminalDevice!!
            .startSoftwareUpdateFlow(
                ParamUpdateBundle(
                    state.terminalParams!!.softwareInfo.osVersion,
                    state.terminalParams.softwareInfo.mpiVersion,
                    state.terminalParams.pedConfig,
                    state.activationBundle.hipsSettingsRequest.cashierToken
                )
            ).map(::toCheckParamRequest)
    }

    private fun toCheckParamRequest(result: CheckParamResult): Request.OnCheckParamResult {
        return Request.OnCheckParamResult(result)
    }

    // Only a Success check result moves on to key injection.
    private fun toKeyInjectionRequest(result: Request.OnCheckParamResult): Request {
        return if (result.checkParamResult is CheckParamResult.Success) {
            Request.StartKeyInjection
        } else {
            Request.Ignored
        }
    }

    private fun takeStateForKeyInjection(injection: Request.StartKeyInjection): Observable<State> {
        return stateObservable.take(1)
    }

    // Guards the device before the delay. injectKeys then uses the same snapshot with !!.
    private fun injectKeyDelayed(state: State): ObservableSource<out Request> {
        val device = state.currentTerminalDevice
        return if (device == null) {
            Observable.just(Request.Failure(HipsException(HipsDeclineErrorCode.TECHNICAL_ERROR, "Terminal missing")))
        } else {
            Observable.just(Unit)
                .delay(500, TimeUnit.MILLISECONDS)
                .switchMap { injectKeys(state, it) }
        }
    }

    private fun injectKeys(
        state: State,
        ignored: Unit
    ): ObservableSource<out Request> {
        // Calls the device with true and wraps each InjectKeyResult as OnInjectionResult.
        return state.currentTerminalDevice!!.startInjectKeyFlow(true)
            .map(::toInjectionRequest)
    }

    private fun toInjectionRequest(result: InjectKeyResult): Request.OnInjectionResult {
        return Request.OnInjectionResult(result)
    }

    // InjectionSuccess finishes the flow. Failure and intermediate results map to Ignored, so
    // isFlowComplete stays false.
    private fun toFinalizeRequest(result: Request.OnInjectionResult): Request {
        return if (result.injectKeyResult is InjectKeyResult.InjectionSuccess) {
            Request.FinalizeActivation
        } else {
            Request.Ignored
        }
    }

    // Publishes a fixed activation URL. The reducer's state is not consulted.
    private fun openActivationLink(pressed: Request.ActivationLinkPressed) {
        publishEvent(Event.OpenActivationLink("https://activate.example"))
    }

    private fun ignoreLinkPressed(pressed: Request.ActivationLinkPressed): Request {
        return Request.Ignored
    }

    // One snapshot per press, and a new press replaces an unfinished one through switchMap.
    private fun takeStateForDone(pressed: Request.DoneActivationPressed): Observable<State> {
        return stateObservable.take(1)
    }

    // Both conditions are required. A finished flow with an empty token, or a token whose flow
    // never finalized, publishes CancelActivation.
    private fun publishActivationOutcome(state: State) {
        if (state.isFlowComplete && state.activationToken.isNotEmpty()) {
            publishEvent(Event.ActivationSuccessful(state.activationToken))
        } else {
            publishEvent(Event.CancelActivation)
        }
    }

    // Converts the snapshot into Ignored, so doneActivationFlow emits a Request without changing
    // state.
    private fun ignoreState(ignored: State): Request {
        return Request.Ignored
    }

    private fun takeStateForCancel(pressed: Request.CancelActivationPressed): Observable<State> {
        return stateObservable.take(1)
    }

    // Without a device it emits Failure right away and no CancelActivation event is published.
    private fun disconnectAfterDelay(state: State): ObservableSource<out Request> {
        val currentTerminalDevice = state.currentTerminalDevice
        return if (currentTerminalDevice == null) {
            Observable.just(Request.Failure(HipsException(HipsDeclineErrorCode.TECHNICAL_ERROR, "Terminal missing")))
        } else {
            Observable.just(Unit)
                .delay(500, TimeUnit.MILLISECONDS)
                .switchMap { disconnectDevice(currentTerminalDevice, it) }
        }
    }

    // Every ConnectionResult from disconnect goes through handleConnectionResult.
    private fun disconnectDevice(
        currentTerminalDevice: TerminalDevice,
        ignored: Unit
    ): ObservableSource<out Request> {
        return currentTerminalDevice
            .disconnect()
            .map(::handleConnectionResult)
    }

    // Only Disconnected publishes CancelActivation. Every result maps to Ignored either way, so
    // state never records the disconnect.
    private fun handleConnectionResult(result: ConnectionResult): Request {
        if (result is ConnectionResult.Disconnected) {
            publishEvent(Event.CancelActivation)
        }

        return Request.Ignored
    }

    companion object {
        /**
         * Log tag for the config step. The reducer logs under its own literal name.
         */
        private val TAG = HipsUiActivationInteractor::class.java.simpleName
    }
}
