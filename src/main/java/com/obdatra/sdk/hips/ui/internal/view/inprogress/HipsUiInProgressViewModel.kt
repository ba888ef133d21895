/*
 * Connects the interactor's Rx streams to LiveData for the in-progress fragment. Requests go in
 * through addObserver to interactor.publish, and states and one-shot events come back out as
 * observable data.
 */
package com.obdatra.sdk.hips.ui.internal.view.inprogress

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.hips.ui.internal.base.BaseViewModel
import com.obdatra.sdk.hips.ui.internal.base.SingleLiveEvent
import com.obdatra.sdk.hips.ui.internal.ext.performOnBackOutOnMain
import com.obdatra.sdk.hips.ui.internal.ext.toSingleLiveData
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable

internal class HipsUiInProgressViewModel constructor(
    private val interactor: HipsUiInProgressInteractor,
    schedulerProvider: SchedulerProvider,
) : BaseViewModel(
    interactor.subscribe(),
) {

    /**
     * Equal consecutive states are dropped, and LATEST keeps only the newest state while the
     * LiveData subscriber lags.
     */
    val observeState: LiveData<HipsUiInProgressInteractor.State> = (
        interactor.stateObservable
            .distinctUntilChanged().toFlowable(BackpressureStrategy.LATEST)
    ).toLiveData()

    /**
     * The event subscription is tied to the base class's disposable, so it ends together with the
     * view model's other subscriptions.
     */
    val observeEvent: SingleLiveEvent<HipsUiInProgressInteractor.Event> = interactor.singleEventObservable
        .performOnBackOutOnMain(schedulerProvider)
        .toSingleLiveData(disposable)

    fun addObserver(vararg eventObservable: Observable<out HipsUiInProgressInteractor.Request>) {
        interactor.publish(*eventObservable)
    }
}
