/*
 * Wraps a HipsUiSettingsInteractor for the settings screen: its subscribe() disposable goes to
 * BaseViewModel, state and one-shot events come out as LiveData, and addObserver sends UI request
 * streams back in.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.hips.ui.internal.base.BaseViewModel
import com.obdatra.sdk.hips.ui.internal.base.SingleLiveEvent
import com.obdatra.sdk.hips.ui.internal.ext.performOnBackOutOnMain
import com.obdatra.sdk.hips.ui.internal.ext.toSingleLiveData
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable

internal class HipsUiSettingsViewModel(
    private val interactor: HipsUiSettingsInteractor,
    schedulerProvider: SchedulerProvider,
) : BaseViewModel(interactor.subscribe()) {

    /**
     * Repeated equal states are dropped and, if the LiveData side lags, only the newest is kept.
     */
    val observeState: LiveData<HipsUiSettingsInteractor.State> =
        (
            interactor.stateObservable
                .distinctUntilChanged()
                .toFlowable(BackpressureStrategy.LATEST)
        ).toLiveData()

    val observeEvent: SingleLiveEvent<HipsUiSettingsInteractor.Event> =
        interactor.singleEventObservable
            .performOnBackOutOnMain(schedulerProvider)
            .toSingleLiveData(disposable)

    /**
     * Each stream is spread into interactor.publish as its own argument.
     */
    fun addObserver(vararg eventObservable: Observable<out HipsUiSettingsInteractor.Request>) {
        interactor.publish(*eventObservable)
    }

}
