/*
 * Launches the block in the scope and reports its result or failure to the callback.
 */
@file:JvmName("TaximeterCallbackKt")

package com.landavik.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun <T> CoroutineScope.runCoroutineWithCallback(callback: TaximeterCallback<T>, block: suspend () -> T) {
    launch {
        try {
            callback.onSuccess(block())
        } catch (e: Throwable) {
            // Throwable also covers cancellation and any exception thrown by onSuccess itself.
            callback.onError(e)
        }
    }
}
