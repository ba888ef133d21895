/*
 * Loads the paired terminals for device selection, marks the stored default among them, and stores
 * a newly chosen default. Requests from requestObservable drive two side-effect streams, which
 * subscribe merges and publishes back, and their results pass through the reducer into State. Only
 * BondedDevicesReceived changes the state. A selection instead raises OnDeviceSelected as an
 * event.
 */
package com.obdatra.sdk.hips.ui.internal.view.selectdevice

import com.obdatra.sdk.core.HipsCore
import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.core.internal.result.DeviceStoreResult
import com.obdatra.sdk.hips.ui.internal.base.BaseInteractor
import com.obdatra.sdk.hips.ui.internal.reducer.StateReducer
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

internal class HipsUiSelectDeviceInteractor(
    hipsCore: HipsCore
) : BaseInteractor<HipsUiSelectDeviceInteractor.State, HipsUiSelectDeviceInteractor.Request, HipsUiSelectDeviceInteractor.Event>(
    initialState = HipsUiSelectDeviceInteractor.State(bondedDeviceList = emptyList()),
    stateReducer = object : StateReducer<HipsUiSelectDeviceInteractor.State, HipsUiSelectDeviceInteractor.Request> {
        override fun apply(
            state: HipsUiSelectDeviceInteractor.State,
            request: HipsUiSelectDeviceInteractor.Request
        ): HipsUiSelectDeviceInteractor.State =
            when (request) {
                is HipsUiSelectDeviceInteractor.Request.BondedDevicesReceived -> {
                    state.copy(bondedDeviceList = request.bondedDeviceList)
                }
                else -> state
            }
    }
) {

    data class State(
        val bondedDeviceList: List<HipsUiSelectDeviceListAdapter.SelectDeviceListModel>
    )

    sealed class Request {
        object Ignored : Request()
        object GetBondedDevices : Request()
        data class BondedDevicesReceived(val bondedDeviceList: List<HipsUiSelectDeviceListAdapter.SelectDeviceListModel>) : Request()
        data class DeviceSelected(val terminalDevice: TerminalDevice) : Request()
        data class GetBondedDevicesFailed(val error: Throwable) : Request()
    }

    sealed class Event {
        object OnDeviceSelected : Event()
    }

    private val allSideEffects: Observable<Request>

    init {
        val getBondedDevices = requestObservable
            .ofType(Request.GetBondedDevices::class.java)
            .switchMap<Request> { hipsCore.getDefaultDevice()
            .switchMap<Request> { result ->
                val address = when (result) {
                    is DeviceStoreResult.DefaultDevice -> {
                        result.defaultTerminal.address
                    }
                    else -> ""
                }

                // Each list from getBondedDevices is mapped so a device is flagged when its
                // address equals the default one. For example, devices A and B with default B give
                // A as false and B as true.
                hipsCore.getBondedDevices().map {
                    HipsUiSelectDeviceInteractor.Request.BondedDevicesReceived(
                        it.map { device ->
                            HipsUiSelectDeviceListAdapter.SelectDeviceListModel(
                                terminalDevice = device,
                                isDefault = device.address == address
                            )
                        }.toList()
                    )
                }
            }
            .onErrorReturn { Request.GetBondedDevicesFailed(it) } }

        val selectDevice = requestObservable
            .ofType(Request.DeviceSelected::class.java)
            .switchMap {
                // The event is published for each emission of setDefaultDevice, before the result
                // is reduced to Ignored, which changes no state.
                hipsCore.setDefaultDevice(it.terminalDevice).doOnNext {
                    publishEvent(Event.OnDeviceSelected)
                }
            }
            .map { Request.Ignored }

        allSideEffects = Observable.mergeArray<Request>(
            getBondedDevices,
            selectDevice
        )
    }

    override fun subscribe(): Disposable = publish(allSideEffects)
}
