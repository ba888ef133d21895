/*
 * Bridges the interactor's Rx streams to LiveData for the fragment. Requests go in through
 * addObserver, states come back as LiveData, and one-shot events come back as a SingleLiveEvent.
 */
package com.obdatra.sdk.hips.ui.internal.view.nonpayment.magswipe

import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.hips.ui.internal.base.BaseViewModel
import com.obdatra.sdk.hips.ui.internal.base.SingleLiveEvent
import com.obdatra.sdk.hips.ui.internal.ext.performOnBackOutOnMain
import com.obdatra.sdk.hips.ui.internal.ext.toSingleLiveData
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable

internal class HipsUiNonPaymentMagSwipeViewModel(
    private val interactor: HipsUiNonPaymentMagSwipeInteractor,
    schedulerProvider: SchedulerProvider,
) : BaseViewModel(interactor.subscribe()) {
    /**
     * distinctUntilChanged drops a state equal to the previous one, so render runs only on a
     * change. LATEST keeps just the newest state when the observer falls behind.
     */
    val observeState: LiveData<HipsUiNonPaymentMagSwipeInteractor.State> =
        LiveDataReactiveStreams.fromPublisher(
            interactor.stateObservable
                .distinctUntilChanged()
                .toFlowable(BackpressureStrategy.LATEST)
        )

    /**
     * Unlike observeState, this stream passes through the scheduler helper and is bound to the
     * inherited disposable.
     */
    val observeEvent: SingleLiveEvent<HipsUiNonPaymentMagSwipeInteractor.Event> =
        interactor.singleEventObservable
            .performOnBackOutOnMain(schedulerProvider)
            .toSingleLiveData(disposable)

    /**
     * Hands all given streams to the interactor in a single publish call.
     */
    fun addObserver(vararg eventObservable: Observable<HipsUiNonPaymentMagSwipeInteractor.Request>) {
        interactor.publish(*eventObservable)
    }
}
