/*
 * Bridges the interactor's Rx streams to LiveData for the fragment. The interactor's subscription
 * goes to the base class, and requests from the fragment are published into the interactor. State
 * becomes plain LiveData, while one-shot events become single LiveData.
 */
package com.obdatra.sdk.hips.ui.internal.view.loyaltycardread

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.hips.ui.internal.base.BaseViewModel
import com.obdatra.sdk.hips.ui.internal.ext.performOnBackOutOnMain
import com.obdatra.sdk.hips.ui.internal.ext.toSingleLiveData
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Request
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.State
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable

internal class HipsUiLoyaltyCardReadViewModel(
    private val interactor: HipsUiLoyaltyCardReadInteractor,
    schedulerProvider: SchedulerProvider,
) : BaseViewModel(interactor.subscribe()) {

    /**
     * distinctUntilChanged skips equal consecutive states, and LATEST keeps only the newest one
     * while the observer lags.
     */
    private val state: LiveData<State> =
        (
            interactor.stateObservable
                .distinctUntilChanged()
                .toFlowable(BackpressureStrategy.LATEST)
        ).toLiveData()

    /**
     * Events are delivered on the main thread and tied to the base class disposable.
     */
    private val event = interactor.singleEventObservable
        .performOnBackOutOnMain(schedulerProvider)
        .toSingleLiveData(disposable)

    fun addObserver(vararg eventObservable: Observable<out Request>) {
        interactor.publish(*eventObservable)
    }

    fun getObserveEvent() = event
    fun getObserveState(): LiveData<State> = state
}
