package se.telvonor.driverapp

import kotlin.jvm.internal.Ref

suspend internal fun changeAwaitBlock(
    jobA: kotlinx.coroutines.Deferred<Unit>,
    ret: Ref.IntRef
) {
    // Sets ret to 1 only after jobA completes, keeping the -1 of a change the meter refused; if the
    // job failed, await rethrows and ret stays unchanged.
    jobA.await()
    if (ret.element != -1) ret.element = 1
}
