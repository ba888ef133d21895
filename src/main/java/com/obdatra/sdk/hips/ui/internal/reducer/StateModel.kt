/*
 * Carries two hot streams: requests pushed through publish and one-off events pushed through
 * publishEvent, each exposed as an Observable for callers to observe. Subclasses override
 * subscribe to wire up their own subscriptions, and the publish overloads let other Observables
 * feed the request stream.
 */
package com.obdatra.sdk.hips.ui.internal.reducer

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject

open class StateModel<R: Any, E : Any> {

    /**
     * A PublishSubject delivers each request only to observers subscribed at that moment, so
     * nothing is replayed to late subscribers.
     */
    private val requestSubject: PublishSubject<R> = PublishSubject.create()
    val requestObservable: Observable<R>
        get() = requestSubject

    private val eventSubject: PublishSubject<E> = PublishSubject.create()
    val singleEventObservable: Observable<E>
        get() = eventSubject


    fun publish(request: R) {
        requestSubject.onNext(request)
    }

    fun publishEvent(event: E) {
        eventSubject.onNext(event)
    }

    /**
     * By default this returns an empty CompositeDisposable, so callers can always dispose the
     * result. Subclasses override it to start their own subscriptions.
     */
    open fun subscribe(): Disposable =
        CompositeDisposable()

    /**
     * Only items are forwarded, so the source completing does not complete the request subject.
     * Disposing the result stops the forwarding.
     */
    @Suppress("unused")
    fun publish(requestObservable: Observable<out R>): Disposable =
        requestObservable.subscribe { publish(it) }

    /**
     * Disposing the returned composite cancels every forwarding subscription at once. Called with
     * no arguments, it returns an empty composite.
     */
    @Suppress("unused")
    fun publish(vararg requestObservable: Observable<out R>): Disposable {
        val result = mutableListOf<Disposable>()
        requestObservable.forEach { observable ->
            result.add(publish(observable))
        }
        return CompositeDisposable(result)
    }
}
