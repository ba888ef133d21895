package se.telvonor.driverapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred

class LightsWait(private val job: Deferred<Unit>, private val ret: Ref.IntRef) {
    suspend fun run() {
        job.await()
        // Only reached once job completes; if await throws, ret keeps its value.
        ret.element = 1
    }
}
