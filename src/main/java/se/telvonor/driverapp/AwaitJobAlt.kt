package se.telvonor.driverapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred

/**
 * ret becomes 1 only after job completes; a failure in job propagates.
 */
suspend fun awaitJobAlt(job: Deferred<Unit>, ret: Ref.IntRef) {
    job.await()
    ret.element = 1
}
