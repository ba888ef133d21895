package se.telvonor.driverapp

import kotlinx.coroutines.Deferred

/**
 * Suspends until jobA completes and rethrows any exception it ended with.
 */
suspend fun awaitStartJob(jobA: Deferred<Any>): Any {
    return jobA.await()
}
