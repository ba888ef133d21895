/*
 * Waits, bounded by digitax.timeout, for a deferred shift lookup and reports the shift id through
 * the shared ret reference; on timeout it records a getShift error and sets ret to -1.
 */
package se.telvonor.driverapp

import com.landavik.digitax.core.model.Shift
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class ShiftLookup(
    private val digitax: taxDigitax,
    private val ret: Ref.IntRef,
    private val job: Deferred<Shift?>
) {
    suspend fun run() {
        try {
            withTimeout(digitax.timeout) {
                val shift = job.await()
                // A null shift leaves ret unchanged.
                if (shift != null) {
                    ret.element = shift.id
                }
            }
        } catch (timeoutException: TimeoutCancellationException) {
            digitax.addError("getShift", timeoutException.message)
            ret.element = -1
        }
    }
}
