/*
 * Exposes the payment interactor to the view: state changes become LiveData, one-shot events
 * become a SingleLiveEvent, and view request streams are fed back through addObserver. The
 * interactor's side effects are subscribed when the view model is built.
 */
package com.obdatra.sdk.hips.ui.internal.view.payment

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.hips.ui.internal.base.BaseViewModel
import com.obdatra.sdk.hips.ui.internal.base.SingleLiveEvent
import com.obdatra.sdk.hips.ui.internal.ext.performOnBackOutOnMain
import com.obdatra.sdk.hips.ui.internal.ext.toSingleLiveData
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable

internal class HipsUiPaymentViewModel(
    private val interactor: HipsUiPaymentInteractor,
    schedulerProvider: SchedulerProvider
) : BaseViewModel(interactor.subscribe()) {

    /**
     * Consecutive equal states are dropped, and LATEST keeps only the newest state when the
     * observer falls behind.
     */
    val observeState: LiveData<HipsUiPaymentInteractor.State> = (
        interactor.stateObservable
            .distinctUntilChanged()
            .toFlowable(BackpressureStrategy.LATEST)
    ).toLiveData()

    val observeEvent: SingleLiveEvent<HipsUiPaymentInteractor.Event> = interactor.singleEventObservable
        .performOnBackOutOnMain(schedulerProvider)
        .toSingleLiveData(disposable)

    fun addObserver(vararg eventObservable: Observable<out HipsUiPaymentInteractor.Request>) {
        interactor.publish(*eventObservable)
    }
}
