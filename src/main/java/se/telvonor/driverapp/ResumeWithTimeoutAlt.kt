package se.telvonor.driverapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

suspend fun resumeWithTimeoutAlt(digitax: taxDigitax, ret: Ref.IntRef, jobA: Deferred<Unit>) {
    try {
        // On timeout only the wait is cancelled, not jobA; other exceptions propagate.
        withTimeout(digitax.timeout) { awaitJobAlt(jobA, ret) }
    } catch (e2: TimeoutCancellationException) {
        digitax.addError("resume", e2.message)
        ret.element = -1
    }
}
