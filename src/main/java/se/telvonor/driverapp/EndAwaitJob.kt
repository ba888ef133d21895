package se.telvonor.driverapp

import kotlinx.coroutines.Deferred
import kotlin.jvm.internal.Ref

internal class EndAwaitJob(
    private val jobA: Deferred<Unit>,
    private val ret: Ref.IntRef
) {
    suspend operator fun invoke() {
        // ret becomes 1 only after jobA completes; if jobA fails, ret is left unchanged.
        jobA.await()
        ret.element = 1
    }
}
