/*
 * Builds the SDK's coroutine scopes, which all share one exception handler that logs uncaught
 * exceptions and hands them to the monitor. The sdk scope uses a SupervisorJob, so one failing
 * child does not cancel its siblings; scope builds named scopes that run on IO by default.
 */
package com.torlatro.sdk.core

import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

object TorlatroScope : Loggable {
    internal var monitor: Monitor? = null

    val exceptionHandler: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            debug("Monitor is -> $monitor")
            debug("Passing throwable -> $exception")
            // With no monitor set, the exception goes no further than the debug logs.
            monitor?.handleException(context, exception)
        }
    }

    val sdk = CoroutineScope(
        SupervisorJob()
                + CoroutineName("torlatro")
                + exceptionHandler
    )

    fun scope(
        name: String,
        job: Job = SupervisorJob(),
        dispatcher: CoroutineDispatcher = Dispatchers.IO
    ) = CoroutineScope(job + dispatcher + CoroutineName(name) + exceptionHandler)
}
