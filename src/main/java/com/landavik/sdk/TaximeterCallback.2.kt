package com.landavik.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

interface TaximeterCallback<T: Any> {
    fun onSuccess(result: T)
    fun onError(exception: Throwable)
}

// helper extension function to allow calling suspending functions from Java/Kotlin synchronous functions
fun <T: Any> CoroutineScope.runCoroutineWithCallback(callback: TaximeterCallback<T>, block: suspend () -> T) {
    launch {
        try {
            // Catching Throwable also routes cancellation of the launched coroutine, and any
            // exception thrown by onSuccess, to onError.
            val result = block()
            callback.onSuccess(result)
        } catch (e: Throwable) {
            callback.onError(e)
        }
    }
}
