/*
 * Drives the terminal settings screen as a reducer combined with side effects. Requests from the
 * screen or from side effects pass through the reducer, which derives a new State. The streams in
 * allSideEffects watch the same requests, read a single State snapshot when they need one, and
 * call HipsCore or the terminal. They answer with a further Request or publish an Event for
 * navigation. A typical path is Setup, then a default device lookup, then StartPreCheck, then a
 * run of OnPreCheckResult values that fill in the terminal details, while ClearSettings resets
 * State and is followed by a Setup carrying its settings.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings

import android.content.Context

import com.obdatra.sdk.core.HipsCore
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.model.ActivationBundle
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.HipsNetworkError
import com.obdatra.sdk.core.internal.model.ParamUpdateBundle
import com.obdatra.sdk.core.internal.model.PreCheckBundle
import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.core.internal.result.ConnectionResult
import com.obdatra.sdk.core.internal.result.DeviceStoreResult
import com.obdatra.sdk.core.internal.result.HipsUiSettings
import com.obdatra.sdk.core.internal.result.PEDConfig
import com.obdatra.sdk.core.internal.result.PreCheckResult
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.types.ChargingStatus
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.common.model.HipsSettingsRequest
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.internal.base.BaseInteractor
import com.obdatra.sdk.hips.ui.internal.reducer.StateReducer

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Takes HipsCore for the default device lookup, the Context only for error message strings, the
 * scheduler provider for io work, and the logger. The initial State uses "-" for the display
 * strings, an empty serial, battery level 100 and PEDConfig.EMPTY. ClearSettings rebuilds the same
 * values field by field, so the two lists must match for a reset to equal a fresh start.
 */
internal class HipsUiSettingsInteractor(
    private val hipsCore: HipsCore,
    private val appContext: Context,
    private val schedulerProvider: SchedulerProvider,
    private val logger: Logger
) : BaseInteractor<HipsUiSettingsInteractor.State,
        HipsUiSettingsInteractor.Request,
        HipsUiSettingsInteractor.Event>(
    initialState = State(
        preCheckResult = PreCheckResult.Idle,
        connectionError = null,
        connectionAttempts = 0,
        isTerminalFirmwareAvailable = false,
        isTerminalFirmwareUpToDate = false,
        isTerminalMpiAvailable = false,
        isTerminalMpiUpToDate = false,
        isPreCheckInProgress = false,
        isTerminalInitialized = false,
        isTerminalKeyInjected = false,
        terminalName = "-",
        terminalAddress = "-",
        terminalSerial = "",
        terminalFirmwareVersion = "-",
        terminalFirmwareType = "-",
        terminalMpiType = "-",
        terminalMpiVersion = "-",
        currentTerminalDevice = null,
        batteryLevel = 100,
        chargingStatus = ChargingStatus.Unknown,
        sdkVersion = "1.3.1-1a76d27",
        isTerminalActivated = false,
        isTerminalSynced = false,
        pedConfig = PEDConfig.EMPTY,
        hipsUiSettings = HipsUiSettings.Request.Menu(HipsSettingsRequest(null))

    ),
    stateReducer = object : StateReducer<State, Request> {
        /**
         * Maps the current State and one Request to the next State, with no outside calls besides
         * logging. ClearSettings builds a fresh State with the initial values, dropping the device
         * and any error. The hipsUiSettings it carries are applied only when the side-effect
         * branch turns it into a Setup. Button presses and Ignored return the state unchanged,
         * because their work happens in allSideEffects. PreCheckFailure and PreCheckOfflineSync
         * also return it unchanged.
         */
        override fun apply(state: State, request: Request): State {
            // Every request, Ignored included, is logged with its toString before it is reduced.
            logger.log("HipsUiSettingsInteractor", "New request: $request")
            // Setup clears isTerminalInitialized and stores the new settings. The other fields it
            // names are copied as they are. StartPreCheck clears the error and the attempt count
            // and records the chosen device, but isPreCheckInProgress only turns on when a
            // Connecting result arrives. DefaultDeviceNotFound and BluetoothDisabled reduce the
            // same way. Each builds a new HipsException from the carried code and message and
            // drops the device. Each also sets name, address and serial to empty strings, not the
            // "-" of the initial state.
            return when (request) {

                is Request.Setup -> state.copy(
                    connectionError = state.connectionError,
                    isPreCheckInProgress = state.isPreCheckInProgress,
                    isTerminalInitialized = false,
                    currentTerminalDevice = state.currentTerminalDevice,
                    hipsUiSettings = request.hipsUiSettings
                )

                is Request.StartPreCheck -> state.copy(
                    // PreCheck
                    connectionError = null,
                    connectionAttempts = 0,
                    terminalName = request.terminalDevice.name,
                    terminalAddress = request.terminalDevice.address,
                    // Device
                    currentTerminalDevice = request.terminalDevice
                )

                is Request.DefaultDeviceNotFound -> state.copy(
                    connectionError = HipsException(
                        request.error.hipsDeclineErrorCode,
                        request.error.errorMessage
                    ),
                    terminalName = "",
                    terminalAddress = "",
                    terminalSerial = "",
                    currentTerminalDevice = null
                )

                is Request.BluetoothDisabled -> state.copy(
                    connectionError = HipsException(
                        request.error.hipsDeclineErrorCode,
                        request.error.errorMessage
                    ),
                    terminalName = "",
                    terminalAddress = "",
                    terminalSerial = "",
                    currentTerminalDevice = null
                )

                is Request.OnPreCheckResult -> {
                    // Only connection results, Complete and Failure change fields beyond
                    // preCheckResult. Any other PreCheckResult is stored as the latest result and
                    // nothing more.
                    when (val preCheckResult = request.preCheckResult) {
                        is PreCheckResult.OnConnectionResult -> {
                            // The in-progress flag is set on Connecting and ConnectionRetry and
                            // cleared on ConnectionFailed and Failure. Other connection results
                            // keep it as it was.
                            when (val connectionResult = preCheckResult.connectionResult) {
                                is ConnectionResult.Connecting -> {
                                    // A new connection attempt clears the error left by any
                                    // earlier run.
                                    state.copy(
                                        preCheckResult = preCheckResult,
                                        connectionError = null,
                                        isPreCheckInProgress = true
                                    )
                                }

                                is ConnectionResult.ConnectionRetry -> {
                                    // connectionAttempts takes the retry count from the result as
                                    // given. connectionError is left as it was, so an earlier
                                    // error stays visible during retries.
                                    state.copy(
                                        preCheckResult = preCheckResult,
                                        connectionAttempts = connectionResult.retries,
                                        isPreCheckInProgress = true
                                    )
                                }

                                is ConnectionResult.ConnectionFailed -> {
                                    // ConnectionFailed and Failure reduce identically, copying the
                                    // result's error into connectionError.
                                    state.copy(
                                        preCheckResult = preCheckResult,
                                        connectionError = connectionResult.error,
                                        isPreCheckInProgress = false
                                    )
                                }

                                is ConnectionResult.Failure -> {
                                    state.copy(
                                        preCheckResult = preCheckResult,
                                        connectionError = connectionResult.error,
                                        isPreCheckInProgress = false
                                    )
                                }

                                else -> state.copy(
                                    preCheckResult = preCheckResult
                                )
                            }
                        }

                        is PreCheckResult.Complete -> {
                            // Complete ends the run and marks the terminal initialized. It then
                            // copies the terminal, software, battery, activation and PED details
                            // from the result. isTerminalSynced comes from whether the terminal id
                            // is non-empty, so an id of "" gives false.
                            state.copy(
                                preCheckResult = preCheckResult,
                                isTerminalFirmwareAvailable = preCheckResult.terminalSettings.isUpdatesAvailable,
                                isTerminalFirmwareUpToDate = preCheckResult.softwareInfo.isOsVersionValid,
                                isTerminalMpiUpToDate = preCheckResult.softwareInfo.isMpiVersionValid,
                                isPreCheckInProgress = false,
                                isTerminalInitialized = true,
                                isTerminalKeyInjected = with(preCheckResult.p2peStatus) {
                                    // Keys count as injected when either PIN or SRED readiness is
                                    // reported. For example, PIN ready with SRED not ready still
                                    // gives true.
                                    isPINReady || isSREDReady
                                },
                                terminalSerial = preCheckResult.softwareInfo.serialNumber,
                                terminalFirmwareVersion = preCheckResult.softwareInfo.osVersion,
                                terminalFirmwareType = preCheckResult.softwareInfo.osType,
                                terminalMpiType = preCheckResult.softwareInfo.mpiType,
                                terminalMpiVersion = preCheckResult.softwareInfo.mpiVersion,
                                batteryLevel = preCheckResult.batteryData.batteryLevel,
                                chargingStatus = preCheckResult.batteryData.chargingStatus,
                                isTerminalActivated = preCheckResult.activationStatus.isTerminalActivated,
                                isTerminalSynced = preCheckResult.terminalSettings.terminalId.isNotEmpty(),
                                pedConfig = preCheckResult.pedConfig
                            )
                        }

                        is PreCheckResult.Failure -> {
                            // Failure stores its error and ends the run. Activation changes only
                            // through the cause check below.
                            state.copy(
                                preCheckResult = preCheckResult,
                                connectionError = preCheckResult.error,
                                isPreCheckInProgress = false,
                                // A 401 from the network marks the terminal as no longer activated
                                isTerminalActivated = when (val throwable = preCheckResult.error.cause) {
                                    is HipsNetworkError -> if (throwable.code == 401) {
                                        false
                                    } else {
                                        // Any other network code, and any cause that is not a
                                        // HipsNetworkError, keeps the previous activation flag.
                                        // For example, a code of 500 leaves it as before.
                                        state.isTerminalActivated
                                    }
                                    else -> state.isTerminalActivated
                                }
                            )
                        }

                        else -> state.copy(
                            preCheckResult = preCheckResult
                        )
                    }
                }

                is Request.PreCheckOfflineSync,
                is Request.PreCheckFailure -> state

                is Request.ClearSettings -> State(
                    preCheckResult = PreCheckResult.Idle,
                    connectionError = null,
                    connectionAttempts = 0,
                    isTerminalFirmwareAvailable = false,
                    isTerminalFirmwareUpToDate = false,
                    isTerminalMpiAvailable = false,
                    isTerminalMpiUpToDate = false,
                    isPreCheckInProgress = false,
                    isTerminalInitialized = false,
                    isTerminalKeyInjected = false,
                    terminalName = "-",
                    terminalAddress = "-",
                    terminalSerial = "",
                    terminalFirmwareVersion = "-",
                    terminalFirmwareType = "-",
                    terminalMpiType = "-",
                    terminalMpiVersion = "-",
                    currentTerminalDevice = null,
                    batteryLevel = 100,
                    chargingStatus = ChargingStatus.Unknown,
                    sdkVersion = "1.3.1-1a76d27",
                    isTerminalActivated = false,
                    isTerminalSynced = false,
                    pedConfig = PEDConfig.EMPTY,
                    hipsUiSettings = HipsUiSettings.Request.Menu(HipsSettingsRequest(null))
                )

                is Request.ActivationPressed,
                is Request.BackNavigationPress,
                is Request.CheckParamUpdatesPressed,
                is Request.ForgetDevicePressed,
                is Request.SwitchDevicePressed,
                is Request.InjectKeysPressed,
                is Request.PreCheckPressed,
                Request.Ignored -> state
            }
        }
    }
) {
    // Tag for this class's side-effect log lines. The reducer writes the same text literally
    // instead of using this field.
    private val logTag = "HipsUiSettingsInteractor"

    // Each branch maps its trigger to a Request that goes back through the reducer. switchMap
    // drops the inner stream from an older request when a newer one of the same type arrives. On
    // the Setup branch, a failed lookup becomes one DefaultDeviceNotFound and the branch keeps
    // running. mergeArray keeps the other branches running.
    private val allSideEffects: Observable<Request> = Observable.mergeArray(
        requestObservable.ofType(Request.Setup::class.java)
            .switchMap(::currentStateOnSetup)
            .switchMap(::fetchDefaultDevice)
            .onErrorReturn(::defaultDeviceNotFoundOnError),

        requestObservable.ofType(Request.StartPreCheck::class.java)
            .switchMap(::startPreCheckStream),

        requestObservable.ofType(Request.CheckParamUpdatesPressed::class.java)
            .switchMap(::currentStateOnParamUpdate)
            .doOnNext(::openParameterUpdate)
            .map(::ignoreStateRequest),

        requestObservable.ofType(Request.InjectKeysPressed::class.java)
            .doOnNext(::openInjectKeys)
            .map(::ignoreInjectKeys),

        requestObservable.ofType(Request.SwitchDevicePressed::class.java)
            .doOnNext(::openSelectDevice)
            .map(::ignoreSwitchDevice),

        requestObservable.ofType(Request.ForgetDevicePressed::class.java)
            .doOnNext(::openForgetDevice)
            .map(::ignoreForgetDevice),

        requestObservable.ofType(Request.PreCheckPressed::class.java)
            .switchMap(::currentStateOnPreCheck)
            .map(::requestForPreCheck),

        requestObservable.ofType(Request.ActivationPressed::class.java)
            .switchMap(::currentStateOnActivation)
            .doOnNext(::openActivation)
            .map(::ignoreStateChange),

        requestObservable.ofType(Request.BackNavigationPress::class.java)
            .switchMap(::currentStateOnBack)
            .map(::handleBackNavigation),

        requestObservable.ofType(Request.ClearSettings::class.java)
            .map(::setupFromClearSettings)
    )

    // Passes the merged side-effect stream to publish from BaseInteractor and returns the
    // Disposable it gives back.
    override fun subscribe(): Disposable {
        return publish(allSideEffects)
    }

    // Replaces the Setup trigger with one State from stateObservable. take(1) lets this inner
    // stream complete after that single snapshot, so later state changes do not trigger another
    // lookup.
    private fun currentStateOnSetup(setup: Request.Setup): Observable<State> {
        return stateObservable.take(1)
    }

    // Turns any throwable into a DefaultDeviceNotFound carrying its message, which may be null. It
    // is used both inside fetchDefaultDevice and at the end of the Setup branch.
    private fun defaultDeviceNotFoundOnError(it: Throwable): Request {
        return Request.DefaultDeviceNotFound(
            HipsException(
                HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                it.message
            )
        )
    }

    // Decides what a pre-check press does, based on the state snapshot. With no current device it
    // falls back to Setup with the current settings, so the default device is looked up first.
    // With a device it starts a pre-check on that device directly, without reinitializing, and
    // passes the settings' cashier token.
    private fun requestForPreCheck(state: State): Request {
        return when (state.currentTerminalDevice) {
            null -> Request.Setup(state.hipsUiSettings)
            else -> Request.StartPreCheck(
                terminalDevice = state.currentTerminalDevice,
                shouldReinitializeTerminal = false,
                cashierToken = state.hipsUiSettings.hipsSettingsRequest.cashierToken
            )
        }
    }

    // Looks up the default device on the io scheduler and converts the result using the snapshot
    // taken for this Setup. Errors are caught inside this inner stream, so lookup failures do not
    // reach the outer onErrorReturn of the Setup branch.
    private fun fetchDefaultDevice(state: State): Observable<Request> {
        return hipsCore.getDefaultDevice()
            .subscribeOn(schedulerProvider.io())
            .map { toDefaultDeviceRequest(state, it) }
            .onErrorReturn(::defaultDeviceNotFoundOnError)

    }

    // The order of the checks matters. A pre-check already in progress wins over any lookup
    // result, so even a found default device yields Ignored and no second pre-check starts.
    private fun toDefaultDeviceRequest(
        state: State,
        it: DeviceStoreResult
    ): Request {
        return when {
            state.isPreCheckInProgress -> {
                logger.log(logTag, "Terminal is initializing .. ignore ")
                Request.Ignored
            }
            it is DeviceStoreResult.DefaultDevice -> {
                // shouldReinitializeTerminal is true when the default device differs from the
                // current one by address, including when there is no current device. A current
                // address of null against "A" gives true, and "A" against "A" gives false.
                Request.StartPreCheck(
                    terminalDevice = it.defaultTerminal,
                    shouldReinitializeTerminal = state.currentTerminalDevice?.address != it.defaultTerminal.address,
                    cashierToken = state.hipsUiSettings.hipsSettingsRequest.cashierToken
                )
            }

            // Bluetooth being off is reported with its own decline code and a message from the
            // app's string resources.
            it is DeviceStoreResult.BluetoothDisabled -> {
                Request.BluetoothDisabled(
                    HipsException(
                        HipsDeclineErrorCode.BLUETOOTH_DISABLED,
                        appContext.resources.getString(R.string.hips_sdk_ui_decline_error_bluetooth_disabled)
                    )
                )
            }

            else -> {
                // Every other DeviceStoreResult is treated as no default device found.
                Request.DefaultDeviceNotFound(
                    HipsException(
                        HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                        appContext.resources.getString(R.string.hips_sdk_ui_decline_error_default_terminal_not_found)
                    )
                )
            }
        }
    }

    // Publishes the back navigation event while mapping, then returns Ignored so the reducer
    // leaves State unchanged.
    private fun handleBackNavigation(it: State): Request {
        publishEvent(Event.HandleBackNavigation)
        return Request.Ignored
    }

    private fun ignoreStateRequest(it: State): Request {
        return Request.Ignored
    }

    // Builds the parameter update bundle from the snapshot. Before any Complete result, or after
    // ClearSettings, the versions are "-" and pedConfig is PEDConfig.EMPTY, and the bundle carries
    // those values.
    private fun openParameterUpdate(it: State) {
        publishEvent(
            Event.OpenParameterUpdate(
                ParamUpdateBundle(
                    firmwareVersion = it.terminalFirmwareVersion,
                    mpiVersion = it.terminalMpiVersion,
                    pedConfig = it.pedConfig,
                    cashierToken = it.hipsUiSettings.hipsSettingsRequest.cashierToken
                )
            )
        )
    }

    // Each pre-check runs with doSync = true on the io scheduler. An error thrown by the stream
    // becomes a TECHNICAL_ERROR Failure result, which ends the in-progress flag and reaches
    // connectionError like any other failed pre-check.
    private fun startPreCheckStream(it: Request.StartPreCheck): Observable<Request> {
        // The bundle asks for the offline batch to be synced on every run and passes the cashier
        // token from the request. Each emitted PreCheckResult becomes an OnPreCheckResult for the
        // reducer. A newer StartPreCheck cancels this run through the switchMap above.
        return it.terminalDevice
            .startPreCheck(
                PreCheckBundle(
                    shouldSyncOfflineBatch = true,
                    cashierToken = it.cashierToken
                )
            )
            .subscribeOn(schedulerProvider.io())
            .map(::wrapPreCheckResult)
            .onErrorReturn(::preCheckFailureOnError)
    }

    private fun wrapPreCheckResult(preCheckResult: PreCheckResult): Request {
        return Request.OnPreCheckResult(preCheckResult)
    }

    // The throwable itself is not passed into the HipsException built here. The failure carries
    // the technical error code and a fixed message from string resources.
    private fun preCheckFailureOnError(it: Throwable): Request {
        return Request.OnPreCheckResult(
            PreCheckResult.Failure(
                HipsException(
                    HipsDeclineErrorCode.TECHNICAL_ERROR,
                    appContext.resources.getString(R.string.hips_sdk_ui_decline_error_technical_error)
                )
            )
        )
    }

    // Snapshot for the pre-check press. take(1) makes the branch react once per press rather than
    // to each later state.
    private fun currentStateOnPreCheck(it: Request.PreCheckPressed): Observable<State> {
        return stateObservable.take(1)
    }

    // Only emits the navigation event. The press is then mapped to Ignored.
    private fun openSelectDevice(it: Request.SwitchDevicePressed) {
        publishEvent(Event.OpenSelectDevice)
    }

    private fun ignoreSwitchDevice(it: Request.SwitchDevicePressed): Request {
        return Request.Ignored
    }

    // Only emits the navigation event. The press is then mapped to Ignored.
    private fun openForgetDevice(it: Request.ForgetDevicePressed) {
        publishEvent(Event.OpenForgetDevice)
    }

    private fun ignoreForgetDevice(it: Request.ForgetDevicePressed): Request {
        return Request.Ignored
    }

    // Reads one snapshot per activation press, so openActivation uses the settings and address
    // that are current at that moment.
    private fun currentStateOnActivation(it: Request.ActivationPressed): Observable<State> {
        return stateObservable.take(1)
    }

    // Passes terminalAddress as the device address. With no device, that value is "-" initially,
    // or "" after a not-found or Bluetooth-disabled result.
    private fun openActivation(state: State) {
        publishEvent(
            Event.OpenActivation(
                ActivationBundle(
                    hipsSettingsRequest = state.hipsUiSettings.hipsSettingsRequest,
                    deviceAddress = state.terminalAddress
                )
            )
        )
    }

    // The activation press is mapped to Ignored after its event is published.
    private fun ignoreStateChange(it: State): Request {
        return Request.Ignored
    }

    // Reads one snapshot per press, so the bundle reflects the terminal details known when the
    // user asked.
    private fun currentStateOnParamUpdate(it: Request.CheckParamUpdatesPressed): Observable<State> {
        return stateObservable.take(1)
    }

    // Only emits the navigation event. The press is then mapped to Ignored.
    private fun openInjectKeys(it: Request.InjectKeysPressed) {
        publishEvent(Event.OpenInjectKeys)
    }

    private fun ignoreInjectKeys(it: Request.InjectKeysPressed): Request {
        return Request.Ignored
    }

    // Reads one snapshot per back press. handleBackNavigation does not read its fields.
    private fun currentStateOnBack(it: Request.BackNavigationPress): Observable<State> {
        return stateObservable.take(1)
    }

    // Reissues the cleared settings as a Setup, so a ClearSettings is followed by a new default
    // device lookup with these settings.
    private fun setupFromClearSettings(it: Request.ClearSettings): Request.Setup {
        return Request.Setup(it.hipsUiSettings)
    }

    // Inputs to the reducer: screen presses, results and errors from the side effects, and
    // Ignored. Side effects return Ignored when they have nothing for the reducer to change.
    sealed class Request {
        object Ignored : Request()
        data class Setup(val hipsUiSettings: HipsUiSettings.Request.Menu) : Request()
        object PreCheckPressed : Request()
        object SwitchDevicePressed : Request()
        object ForgetDevicePressed : Request()
        object ActivationPressed : Request()
        object CheckParamUpdatesPressed : Request()
        object InjectKeysPressed : Request()
        object BackNavigationPress : Request()
        data class BluetoothDisabled(val error: HipsException) : Request()
        data class DefaultDeviceNotFound(val error: HipsException) : Request()
        /**
         * Carries the device to check, whether it differs from the current device, and a cashier
         * token that may be null.
         */
        data class StartPreCheck(
            val terminalDevice: TerminalDevice,
            val shouldReinitializeTerminal: Boolean,
            val cashierToken: String?
        ) : Request()

        /**
         * Wraps each result of a running pre-check, including the technical-error Failure built
         * when the stream errors.
         */
        data class OnPreCheckResult(val preCheckResult: PreCheckResult) : Request()
        data class PreCheckFailure(val error: HipsException) : Request()
        data class PreCheckOfflineSync(val preCheckResult: PreCheckResult) : Request()
        data class ClearSettings(val hipsUiSettings: HipsUiSettings.Request.Menu) : Request()
    }

    // Everything the screen shows. connectionError is null when no error is current, and
    // connectionAttempts follows the retry count. The display strings start as "-" and become
    // empty after a not-found or Bluetooth-disabled result. currentTerminalDevice is null while no
    // device is chosen.
    data class State(
        val preCheckResult: PreCheckResult,
        val connectionError: HipsException?,
        val connectionAttempts: Int,
        val isTerminalFirmwareAvailable: Boolean,
        val isTerminalFirmwareUpToDate: Boolean,
        val isTerminalMpiAvailable: Boolean,
        val isTerminalMpiUpToDate: Boolean,
        val isPreCheckInProgress: Boolean,
        val isTerminalInitialized: Boolean,
        val isTerminalKeyInjected: Boolean,
        val terminalName: String,
        val terminalAddress: String,
        val terminalSerial: String,
        val terminalFirmwareVersion: String,
        val terminalFirmwareType: String,
        val terminalMpiType: String,
        val terminalMpiVersion: String,
        val currentTerminalDevice: TerminalDevice?,
        val batteryLevel: Int,
        val chargingStatus: ChargingStatus,
        val sdkVersion: String,
        val isTerminalActivated: Boolean,
        val isTerminalSynced: Boolean,
        val pedConfig: PEDConfig,
        val hipsUiSettings: HipsUiSettings.Request.Menu
    )

    // One-off navigation signals published from side effects and kept out of State. OpenActivation
    // and OpenParameterUpdate carry bundles built from a State snapshot.
    sealed class Event {
        data class OpenActivation(val activationBundle: ActivationBundle) : Event()
        data class OpenParameterUpdate(val paramUpdateBundle: ParamUpdateBundle) : Event()
        object OpenInjectKeys : Event()
        object OpenSelectDevice : Event()
        object OpenForgetDevice : Event()
        object HandleBackNavigation : Event()
    }
}
