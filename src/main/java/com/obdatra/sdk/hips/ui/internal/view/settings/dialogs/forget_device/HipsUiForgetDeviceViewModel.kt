/*
 * Bridges HipsUiForgetDeviceInteractor to HipsUiForgetDeviceDialog. Calling interactor.subscribe()
 * at construction publishes the interactor's side-effect pipeline, so Confirm requests passed
 * through addObserver start a device removal. The outcome comes back as isSuccess state and an
 * OnDeviceForgotten event.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.forget_device

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.hips.ui.internal.base.BaseViewModel
import com.obdatra.sdk.hips.ui.internal.base.SingleLiveEvent
import com.obdatra.sdk.hips.ui.internal.ext.performOnBackOutOnMain
import com.obdatra.sdk.hips.ui.internal.ext.toSingleLiveData
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable

internal class HipsUiForgetDeviceViewModel(
    private val interactor: HipsUiForgetDeviceInteractor,
    schedulerProvider: SchedulerProvider,
) : BaseViewModel(interactor.subscribe()) {

    /**
     * Because State is a data class, a repeated isSuccess value compares equal and is not
     * re-emitted.
     */
    val observeState: LiveData<HipsUiForgetDeviceInteractor.State> =
        (
            interactor.stateObservable
                .distinctUntilChanged()
                .toFlowable(BackpressureStrategy.LATEST)
        ).toLiveData()

    val observeEvent: SingleLiveEvent<HipsUiForgetDeviceInteractor.Event> =
        interactor.singleEventObservable
            .performOnBackOutOnMain(schedulerProvider)
            .toSingleLiveData(disposable)

    /**
     * The dialog calls this once, passing its confirm-click stream.
     */
    fun addObserver(vararg eventObservable: Observable<out HipsUiForgetDeviceInteractor.Request>) {
        interactor.publish(*eventObservable)
    }

}
