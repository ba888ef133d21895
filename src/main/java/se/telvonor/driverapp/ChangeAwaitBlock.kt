package se.telvonor.driverapp

import kotlin.jvm.internal.Ref

suspend internal fun changeAwaitBlock(
    job: kotlinx.coroutines.Deferred<Unit>,
    ret: Ref.IntRef
) {
    // Sets ret to 1 only after job completes, keeping the -1 of a change the meter refused; if the
    // job failed, await rethrows and ret stays unchanged.
    job.await()
    if (ret.element != -1) ret.element = 1
}
