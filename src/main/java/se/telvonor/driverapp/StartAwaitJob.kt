package se.telvonor.driverapp

import kotlinx.coroutines.Deferred

/**
 * Suspends until job completes and rethrows any exception it ended with.
 */
suspend fun awaitStartJob(job: Deferred<Any>): Any {
    return job.await()
}
