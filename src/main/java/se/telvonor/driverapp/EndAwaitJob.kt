package se.telvonor.driverapp

import kotlinx.coroutines.Deferred
import kotlin.jvm.internal.Ref

internal class EndAwaitJob(
    private val job: Deferred<Unit>,
    private val ret: Ref.IntRef
) {
    suspend operator fun invoke() {
        // ret becomes 1 only after job completes; if job fails, ret is left unchanged.
        job.await()
        ret.element = 1
    }
}
