/*
 * Connects a HipsUiActivationInteractor to the activation dialog: the disposable from
 * interactor.subscribe() is handed to BaseViewModel at construction, the interactor's states and
 * events are exposed as LiveData, and addObserver takes UI requests.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.activation

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.hips.ui.internal.base.BaseViewModel
import com.obdatra.sdk.hips.ui.internal.base.SingleLiveEvent
import com.obdatra.sdk.hips.ui.internal.ext.performOnBackOutOnMain
import com.obdatra.sdk.hips.ui.internal.ext.toSingleLiveData
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable

internal class HipsUiActivationViewModel(
    private val interactor: HipsUiActivationInteractor,
    schedulerProvider: SchedulerProvider,
) : BaseViewModel(interactor.subscribe()) {

    val observeState: LiveData<HipsUiActivationInteractor.State> =
        (
            interactor.stateObservable
                .distinctUntilChanged()
                .toFlowable(BackpressureStrategy.LATEST)
        ).toLiveData()

    /**
     * Events pass through performOnBackOutOnMain with the given schedulers and are bound to the
     * base class's disposable by toSingleLiveData.
     */
    val observeEvent: SingleLiveEvent<HipsUiActivationInteractor.Event> =
        interactor.singleEventObservable
            .performOnBackOutOnMain(schedulerProvider)
            .toSingleLiveData(disposable)

    /**
     * Requests sent here are handed to interactor.publish unchanged.
     */
    fun addObserver(vararg eventObservable: Observable<out HipsUiActivationInteractor.Request>) {
        interactor.publish(*eventObservable)
    }

}
