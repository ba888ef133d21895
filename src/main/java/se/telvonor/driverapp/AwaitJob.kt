package se.telvonor.driverapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred

/**
 * ret becomes 1 only after jobA completes; a failure in jobA propagates.
 */
suspend fun awaitJob(jobA: Deferred<Unit>, ret: Ref.IntRef) {
    jobA.await()
    ret.element = 1
}
