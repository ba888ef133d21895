/*
 * Computes the next state from the current state and a request, and can be used wherever RxJava
 * expects a BiFunction.
 */
package com.obdatra.sdk.hips.ui.internal.reducer

import com.obdatra.sdk.core.internal.model.HipsException
import io.reactivex.rxjava3.functions.BiFunction

fun interface StateReducer<S, R> : BiFunction<S, R, S> {

    @Throws(HipsException::class)
    override fun apply(state: S, request: R): S
}
