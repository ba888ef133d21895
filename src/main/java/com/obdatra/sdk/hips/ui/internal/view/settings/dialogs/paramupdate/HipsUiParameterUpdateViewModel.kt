/*
 * Wires the parameter-update interactor to the UI: the interactor's state stream becomes
 * lifecycle-aware LiveData and its one-shot events become a SingleLiveEvent, while addObserver
 * forwards request streams back to the interactor. The result of interactor.subscribe() is handed
 * to BaseViewModel at construction.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.paramupdate

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData

import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.hips.ui.internal.base.BaseViewModel
import com.obdatra.sdk.hips.ui.internal.base.SingleLiveEvent
import com.obdatra.sdk.hips.ui.internal.ext.performOnBackOutOnMain
import com.obdatra.sdk.hips.ui.internal.ext.toSingleLiveData

import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable

internal class HipsUiParameterUpdateViewModel(
    private val interactor: HipsUiParameterUpdateInteractor,
    schedulerProvider: SchedulerProvider
) :
    BaseViewModel(interactor.subscribe()) {

    /**
     * Consecutive equal states are dropped, and with LATEST backpressure a slow consumer only gets
     * the newest state.
     */
    val observeState: LiveData<HipsUiParameterUpdateInteractor.State> =
        (
            interactor.stateObservable
                .distinctUntilChanged()
                .toFlowable(BackpressureStrategy.LATEST)
        ).toLiveData()

    /**
     * Events go through the scheduler provider before being wrapped, and the wrapper is tied to
     * the base class's disposable.
     */
    val observeEvent: SingleLiveEvent<HipsUiParameterUpdateInteractor.Event> =
        interactor.singleEventObservable
            .performOnBackOutOnMain(schedulerProvider)
            .toSingleLiveData(disposable)

    /**
     * Every given request stream is passed to the interactor in one publish call.
     */
    fun addObserver(vararg eventObservable: Observable<out HipsUiParameterUpdateInteractor.Request>) {
        interactor.publish(*eventObservable)
    }
}
