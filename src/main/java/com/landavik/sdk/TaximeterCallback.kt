package com.landavik.sdk

/**
 * Receives a result or an error; both default to doing nothing.
 */
interface TaximeterCallback<T> {
    fun onSuccess(value: T) {}
    fun onError(throwable: Throwable) {}
}
