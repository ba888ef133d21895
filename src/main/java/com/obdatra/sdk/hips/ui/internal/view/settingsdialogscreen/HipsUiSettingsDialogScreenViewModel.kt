/*
 * Connects the interactor to the fragment. Request streams given to addObserver are published to
 * the interactor, states are exposed as LiveData, and one-shot events are exposed as a
 * SingleLiveEvent. The result of interactor.subscribe() is passed to BaseViewModel when the view
 * model is built.
 */
package com.obdatra.sdk.hips.ui.internal.view.settingsdialogscreen

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.hips.ui.internal.base.BaseViewModel
import com.obdatra.sdk.hips.ui.internal.base.SingleLiveEvent
import com.obdatra.sdk.hips.ui.internal.ext.performOnBackOutOnMain
import com.obdatra.sdk.hips.ui.internal.ext.toSingleLiveData
import com.obdatra.sdk.hips.ui.internal.view.settingsdialogscreen.HipsUiSettingsDialogScreenInteractor.Event
import com.obdatra.sdk.hips.ui.internal.view.settingsdialogscreen.HipsUiSettingsDialogScreenInteractor.Request
import com.obdatra.sdk.hips.ui.internal.view.settingsdialogscreen.HipsUiSettingsDialogScreenInteractor.State
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable

class HipsUiSettingsDialogScreenViewModel(
    private val interactor: HipsUiSettingsDialogScreenInteractor,
    schedulerProvider: SchedulerProvider
) : BaseViewModel(interactor.subscribe()) {

    fun addObserver(vararg eventObservable: Observable<out Request>) = interactor.publish(*eventObservable)

    /**
     * distinctUntilChanged drops a state equal to the previous one, so the list is not
     * resubmitted. LATEST keeps only the newest state while the consumer lags.
     */
    val observeState: LiveData<State> = interactor.stateObservable
        .distinctUntilChanged()
        .toFlowable(BackpressureStrategy.LATEST)
        .toLiveData()

    /**
     * Unlike observeState, this stream is tied to the inherited disposable rather than to whether
     * it has observers.
     */
    val observeEvent: SingleLiveEvent<Event> = interactor.singleEventObservable
        .performOnBackOutOnMain(schedulerProvider)
        .toSingleLiveData(disposable)
}
