/*
 * Rx helpers that run subscription work on the io scheduler, deliver results on the ui scheduler,
 * and push each emission into a SingleLiveEvent.
 */
package com.obdatra.sdk.hips.ui.internal.ext

import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.hips.ui.internal.base.SingleLiveEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable

internal fun <T> forwardToEvent(data: SingleLiveEvent<T>, t: T) {
    data.value = t
}

fun <T> Observable<T>.performOnBackOutOnMain(schedulerProvider: SchedulerProvider): Observable<T> =
    this.subscribeOn(schedulerProvider.io())
        .observeOn(schedulerProvider.ui())

/**
 * Subscribes at once and registers the subscription with compositeDisposable, so clearing that
 * container stops further values; only onNext is handled.
 */
fun <T> Observable<T>.toSingleLiveData(compositeDisposable: CompositeDisposable): SingleLiveEvent<T> {
    val data: SingleLiveEvent<T> = SingleLiveEvent()

    compositeDisposable.add(this.subscribe { forwardToEvent(data, it) })

    return data
}
