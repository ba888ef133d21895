package com.torlatro.sdk.commons.state

/**
 * onNext runs on the loop given at registration, not on the updating thread.
 */
fun interface StateObserver<in T> {
    //event in context of events loop
    fun onNext(state: T)
}
