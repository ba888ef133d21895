package se.telvonor.driverapp

import kotlin.jvm.internal.Ref

suspend internal fun changeAwaitBlock(
    jobA: kotlinx.coroutines.Deferred<Unit>,
    ret: Ref.IntRef
) {
    // Sets ret to 1 only after jobA completes; if the job failed, await rethrows and ret stays
    // unchanged.
    jobA.await()
    ret.element = 1
}
