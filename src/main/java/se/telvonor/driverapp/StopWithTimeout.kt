package se.telvonor.driverapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Waits for the stop job within the timeout; on timeout only the wait is cancelled, as in
 * resumeWithTimeout.
 */
suspend fun stopWithTimeout(digitax: taxDigitax, ret: Ref.IntRef, job: Deferred<Unit>) {
    try {
        withTimeout(digitax.timeout) { awaitJob(job, ret) }
    } catch (e: TimeoutCancellationException) {
        digitax.addError("stop", e.message)
        ret.element = -1
    }
}
