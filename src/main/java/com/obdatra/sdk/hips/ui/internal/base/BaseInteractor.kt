/*
 * Turns a stream of requests into a stream of states, folding each request into the previous state
 * with the reducer.
 */
package com.obdatra.sdk.hips.ui.internal.base

import com.obdatra.sdk.hips.ui.internal.reducer.StateModel
import com.obdatra.sdk.hips.ui.internal.reducer.StateReducer
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

open class BaseInteractor<S : Any, R : Any, E : Any>(
    initialState: S,
    stateReducer: StateReducer<S, R>,
) : StateModel<R, E>() {
    protected val stateSubject: BehaviorSubject<S>

    init {
        stateSubject =
            BehaviorSubject.create<S>()
            // scan emits initialState first and then one state per request; the BehaviorSubject
            // keeps the latest state, so late subscribers get it at once.
            requestObservable
                .scan(initialState, stateReducer)
                .subscribe(stateSubject)
    }

    val stateObservable: Observable<S>
        get() = stateSubject
}
