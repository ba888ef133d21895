/*
 * Connects the interactor to the Android UI. It exposes state as LiveData and events as
 * single-shot LiveData, and forwards request streams from the view. The interactor's subscription
 * starts as soon as the view model is built and is passed to the base class.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.inject_keys

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData

import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.hips.ui.internal.base.BaseViewModel
import com.obdatra.sdk.hips.ui.internal.base.SingleLiveEvent
import com.obdatra.sdk.hips.ui.internal.ext.performOnBackOutOnMain
import com.obdatra.sdk.hips.ui.internal.ext.toSingleLiveData

import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable

internal class HipsUiInjectKeysViewModel(
    private val interactor: HipsUiInjectKeysInteractor,
    schedulerProvider: SchedulerProvider,
) : BaseViewModel(
    interactor.subscribe(),
) {
    /**
     * distinctUntilChanged drops State copies that are equal by data-class equality. LATEST keeps
     * only the newest state when the observer lags.
     */
    val observeState: LiveData<HipsUiInjectKeysInteractor.State> = (
        interactor.stateObservable
            .distinctUntilChanged()
            .toFlowable(
                BackpressureStrategy.LATEST,
            )
    ).toLiveData()

    val observeEvent: SingleLiveEvent<HipsUiInjectKeysInteractor.Event> =
        interactor.singleEventObservable.performOnBackOutOnMain(schedulerProvider).toSingleLiveData(disposable)

    /**
     * Requests from these streams reach both the reducer and the side effects, so publishing
     * Request.Setup here starts the injection flow.
     */
    fun addObserver(vararg eventObservable: Observable<out HipsUiInjectKeysInteractor.Request>) {
        interactor.publish(*eventObservable)
    }
}
