/*
 * Attaches a completion handler to a coroutine job that logs whether it was cancelled, failed or
 * finished, then returns the same job so the call can be chained.
 */
package com.landavik.digitax.core.util

import com.landavik.digitax.core.misc.log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

fun Job.logOnComplete(name: String): Job =
    this.also {
        invokeOnCompletion {
            when {
                // Cancellation is checked first because a cancelled job also completes with a
                // non-null cause.
                it is CancellationException -> log.info("TaximeterSessionScope", "CoroutineJob: $name cancelled")
                it != null -> log.info("TaximeterSessionScope", "CoroutineJob: $name completed with: ${it.stackTraceToString()}")
                else -> log.info("TaximeterSessionScope", "CoroutineJob: $name completed successfully")
            }
        }
    }
