package se.telvonor.driverapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred

class LightsWait(private val jobA: Deferred<Unit>, private val ret: Ref.IntRef) {
    suspend fun run() {
        jobA.await()
        // Only reached once jobA completes; if await throws, ret keeps its value.
        ret.element = 1
    }
}
