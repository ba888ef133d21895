package se.telvonor.driverapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

suspend internal fun changeTimeoutBlock(
    digitax: taxDigitax,
    ret: Ref.IntRef,
    job: kotlinx.coroutines.Deferred<Unit>
) {
    // On timeout the error is recorded and ret becomes -1; only the wait is cancelled, so job may
    // still finish later.
    try {
        withTimeout(timeMillis = digitax.timeout, block = {
            changeAwaitBlock(job, ret)
        })
    } catch (e: TimeoutCancellationException) {
        digitax.addError("change", e.message)
        ret.element = -1
    }
}
