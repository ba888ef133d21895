/*
 * Adapts the device-selection interactor for HipsUiSelectDeviceFragment. Its state stream becomes
 * LiveData after repeated equal states are dropped. Its one-shot events become a SingleLiveEvent.
 * Request streams from the fragment are forwarded to the interactor through addObserver.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings.launcher

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData

import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.hips.ui.internal.base.BaseViewModel
import com.obdatra.sdk.hips.ui.internal.base.SingleLiveEvent
import com.obdatra.sdk.hips.ui.internal.ext.performOnBackOutOnMain
import com.obdatra.sdk.hips.ui.internal.ext.toSingleLiveData
import com.obdatra.sdk.hips.ui.internal.view.selectdevice.HipsUiSelectDeviceInteractor

import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable

internal class HipsUiSelectDeviceViewModel(
    private val interactor: HipsUiSelectDeviceInteractor,
    schedulerProvider: SchedulerProvider
) : BaseViewModel(interactor.subscribe()) {

    /**
     * With LATEST backpressure, a consumer that falls behind only sees the newest list state.
     */
    val observeState: LiveData<HipsUiSelectDeviceInteractor.State> =
        (
            interactor.stateObservable
                .distinctUntilChanged()
                .toFlowable(BackpressureStrategy.LATEST)
        ).toLiveData()

    /**
     * Passed through the scheduler provider and tied to the base class's disposable before the
     * fragment observes it.
     */
    val observeEvent: SingleLiveEvent<HipsUiSelectDeviceInteractor.Event> =
        interactor.singleEventObservable
            .performOnBackOutOnMain(schedulerProvider)
            .toSingleLiveData(disposable)

    /**
     * Takes any number of request streams, such as adapter selections and the bonded-device query,
     * and forwards them together.
     */
    fun addObserver(vararg eventObservable: Observable<out HipsUiSelectDeviceInteractor.Request>) {
        interactor.publish(*eventObservable)
    }
}
