/*
 * Drives the settings dialog: requests pass through a reducer that keeps the setup request and the
 * bonded device list, while side-effect streams built in init react to Setup, DeviceSelected and
 * BackNavigationPress requests by calling HipsCore and publishing Events to the UI. On setup, the
 * default device lookup decides whether a parameter update proceeds or fails, or whether an
 * activation loads bonded devices with the default one marked. Selecting a device stores it as the
 * default, reloads the list and, for activation, reports the chosen terminal. The merged effect
 * streams are handed to publish in subscribe().
 */
package com.obdatra.sdk.hips.ui.internal.view.settingsdialogscreen

import android.content.Context
import com.obdatra.sdk.core.HipsCore
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.model.ActivationBundle
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.ParamUpdateBundle
import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.core.internal.result.DeviceStoreResult
import com.obdatra.sdk.core.internal.result.HipsUiActivation
import com.obdatra.sdk.core.internal.result.HipsUiParamsUpdate
import com.obdatra.sdk.core.internal.result.HipsUiSettings
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.common.model.HipsSettingsRequest
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.internal.base.BaseInteractor
import com.obdatra.sdk.hips.ui.internal.reducer.StateReducer
import com.obdatra.sdk.hips.ui.internal.view.selectdevice.HipsUiSelectDeviceListAdapter.SelectDeviceListModel
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

class HipsUiSettingsDialogScreenInteractor(
    private val hipsCore: HipsCore,
    appContext: Context,
    logger: Logger
) : BaseInteractor<
        HipsUiSettingsDialogScreenInteractor.State,
        HipsUiSettingsDialogScreenInteractor.Request,
        HipsUiSettingsDialogScreenInteractor.Event
        >(
    State(emptyList(), null),
    object : StateReducer<State, Request> {
        // Only Setup and BondedDevicesReceived change the state; every other request, including
        // Ignored and GetBondedDevicesFailed, returns the state unchanged.
        override fun apply(state: State, request: Request): State {
            logger.log("HipsUiSettingsDialogScreenInteractor", "New request: $request")
            return when (request) {
                is Request.Setup -> state.copy(hipsUiSettingsRequest = request.hipsUiSettingsRequest)
                is Request.BondedDevicesReceived -> state.copy(bondedDeviceList = request.bondedDeviceList)
                else -> state
            }
        }
    }
) {
    private val allSideEffects: Observable<Request>

    init {
        // switchMap drops the pending default device lookup when a newer Setup arrives. Any error
        // in this chain is turned into GetBondedDevicesFailed, which the reducer leaves without
        // effect.
        val setupEffects = requestObservable.ofType(Request.Setup::class.java)
            .switchMap { setup ->
                hipsCore.getDefaultDevice().switchMap { deviceStoreResult ->
                    when (setup.hipsUiSettingsRequest) {
                        is HipsUiSettings.Request.ParamUpdate -> {
                            // A parameter update only reports its outcome through events and loads
                            // no device list, so this branch yields Ignored whichever case ran.
                            when (deviceStoreResult) {
                                is DeviceStoreResult.BluetoothDisabled -> {
                                    publishEvent(Event.OnParamUpdateFailure(HipsUiParamsUpdate.Result.Failed(HipsException(
                                        HipsDeclineErrorCode.BLUETOOTH_DISABLED,
                                        appContext.resources.getString(R.string.hips_sdk_ui_decline_error_bluetooth_disabled)
                                    ))))
                                }
                                is DeviceStoreResult.DefaultDeviceNotFound -> {
                                    publishEvent(Event.OnParamUpdateFailure(HipsUiParamsUpdate.Result.Failed(HipsException(
                                        HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                                        appContext.resources.getString(R.string.hips_sdk_ui_decline_error_default_terminal_not_found)
                                    ))))
                                }
                                is DeviceStoreResult.DefaultDevice -> {
                                    // A found default device is reported with an empty bundle
                                    // rather than details of the device.
                                    publishEvent(Event.OnParamUpdateTerminalSelected(ParamUpdateBundle.EMPTY))
                                }
                                else -> Unit
                            }
                            Observable.just<Request>(Request.Ignored)
                        }
                        is HipsUiSettings.Request.Activation -> {
                            // For activation, only a disabled Bluetooth stops the flow; every
                            // other result, including no default device, goes on to load the
                            // bonded devices.
                            when (deviceStoreResult) {
                                is DeviceStoreResult.BluetoothDisabled -> {
                                    publishEvent(Event.OnActivationFailure(HipsUiActivation.Result.Failed(HipsException(
                                        HipsDeclineErrorCode.BLUETOOTH_DISABLED,
                                        appContext.resources.getString(R.string.hips_sdk_ui_decline_error_bluetooth_disabled)
                                    ))))
                                    Observable.just<Request>(Request.Ignored)
                                }
                                else -> {
                                    // The default terminal's address decides which bonded device
                                    // is marked as selected; without a default, an empty address
                                    // is passed instead.
                                    loadBondedDevices(
                                        if (deviceStoreResult is DeviceStoreResult.DefaultDevice) deviceStoreResult.defaultTerminal.address else ""
                                    )
                                }
                            }
                        }
                        else -> Observable.just<Request>(Request.Ignored)
                    }
                }
            }.onErrorReturn { Request.GetBondedDevicesFailed(it) }


        // Each emission of setDefaultDevice publishes a fresh device list marked with the new
        // address as a separate stream, then reads the current state once to learn which flow
        // opened the dialog.
        val deviceSelectedEffects = requestObservable.ofType(Request.DeviceSelected::class.java)
            .switchMap { deviceSelected ->
                hipsCore.setDefaultDevice(deviceSelected.terminalDevice)
                    .doOnNext { publish(loadBondedDevices(deviceSelected.terminalDevice.address)) }
                    .switchMap {
                        // take(1) reads the state at this moment only, so later state changes do
                        // not emit events for this selection again.
                        stateObservable.take(1).switchMap { state ->
                            when (state.hipsUiSettingsRequest) {
                                is HipsUiSettings.Request.ParamUpdate -> {
                                    Observable.just<Request>(Request.Ignored)
                                }
                                is HipsUiSettings.Request.Activation -> {
                                    // The activation bundle carries a settings request built from
                                    // null together with the chosen terminal's address.
                                    publishEvent(Event.OnActivateTerminalSelected(ActivationBundle(HipsSettingsRequest(null), deviceSelected.terminalDevice.address)))
                                    Observable.just<Request>(Request.Ignored)
                                }
                                else -> {
                                    Observable.just<Request>(Request.Ignored)
                                }
                            }
                        }
                    }.onErrorReturn { Request.GetBondedDevicesFailed(it) }
            }

        // Back presses are forwarded as an event and mapped to Ignored so this stream has the same
        // Request type as the others.
        val backNavigationEffects = requestObservable.ofType(Request.BackNavigationPress::class.java)
            .doOnNext { publishEvent(Event.BackPressed) }
            .map<Request> { Request.Ignored }

        // The three effect streams run side by side; what they emit are requests that go back
        // through the reducer.
        allSideEffects = Observable.mergeArray(
            setupEffects,
            deviceSelectedEffects,
            backNavigationEffects
        )
    }

    override fun subscribe(): Disposable {
        return publish(allSideEffects)
    }

    // Wraps each bonded device with a flag that is true where its address equals deviceAddress;
    // for devices A and B with deviceAddress B, the result is A unmarked and B marked.
    private fun loadBondedDevices(deviceAddress: String): Observable<Request> {
        return hipsCore.getBondedDevices()
            .map { bondedDevices ->
                Request.BondedDevicesReceived(
                    bondedDeviceList = bondedDevices.map {
                        SelectDeviceListModel(
                            it,
                            it.address == deviceAddress
                        )
                    }.toList()
                )
            }
    }

    // hipsUiSettingsRequest stays null until a Setup request is reduced, so flows that read it
    // before then fall into their else branches.
    data class State(
        val bondedDeviceList: List<SelectDeviceListModel>,
        val hipsUiSettingsRequest: HipsUiSettings?
    )

    // GetBondedDevicesFailed, BondedDevicesReceived and Ignored are produced by the effect
    // streams, while the others come from the screen.
    sealed class Request {
        data class Setup(val hipsUiSettingsRequest: HipsUiSettings) : Request()
        data class GetBondedDevicesFailed(val error: Throwable) : Request()
        data class BondedDevicesReceived(val bondedDeviceList: List<SelectDeviceListModel>) : Request()
        data class DeviceSelected(val terminalDevice: TerminalDevice) : Request()
        object BackNavigationPress : Request()
        object Ignored : Request()
    }

    // One-off outcomes for the screen to act on, published by the effect streams rather than kept
    // in State.
    sealed class Event {
        data class OnParamUpdateTerminalSelected(val paramUpdateBundle: ParamUpdateBundle) : Event()
        data class OnParamUpdateFailure(val error: HipsUiParamsUpdate.Result.Failed) : Event()
        data class OnActivationFailure(val error: HipsUiActivation.Result.Failed) : Event()
        data class OnActivateTerminalSelected(val activationBundle: ActivationBundle) : Event()
        object BackPressed : Event()
    }
}
