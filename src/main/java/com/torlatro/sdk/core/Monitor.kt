package com.torlatro.sdk.core

import kotlin.coroutines.CoroutineContext

/**
 * Receives uncaught coroutine exceptions passed on by TorlatroScope.exceptionHandler.
 */
interface Monitor {

    fun handleException(
        context: CoroutineContext,
        exception: Throwable
    )
}
