package se.telvonor.driverapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

suspend fun resumeWithTimeoutAlt(digitax: taxDigitax, ret: Ref.IntRef, job: Deferred<Unit>) {
    try {
        // On timeout only the wait is cancelled, not job; other exceptions propagate.
        withTimeout(digitax.timeout) { awaitJobAlt(job, ret) }
    } catch (e: TimeoutCancellationException) {
        digitax.addError("resume", e.message)
        ret.element = -1
    }
}
