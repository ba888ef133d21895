/*
 * Waits for the ending job through EndAwaitJob, bounded by six times digitax.timeout in
 * milliseconds; a timeout or a failed job is logged under "end" and sets ret to -1.
 */
package se.telvonor.driverapp

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref

internal class EndWithTimeout(
    private val digitax: taxDigitax,
    private val ret: Ref.IntRef,
    private val job: Deferred<Unit>
) {
    suspend operator fun invoke() {
        try {
            withTimeout(digitax.timeout * 6L) {
                EndAwaitJob(job, ret).invoke()
            }

        } catch (e: Exception) {
            digitax.addError("end", e.message)
            ret.element = -1
        }
    }
}
