/*
 * Queries the taximeter's active trip, blocks the calling thread until it arrives or
 * digitax.timeout elapses, then copies the meter status and fare into digitax and answers the
 * Flutter method call with a JSON OK or ERROR. The ret reference carries the outcome from the
 * timed block to the reply: 0 when a result arrived, -1 on timeout.
 */
package se.telvonor.driverapp

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class XstatusRequest(
    private val ret: Ref.IntRef,
    private val result: MethodChannel.Result,
    private val digitax: taxDigitax,
    private val start: Long
) {
    fun run(scope: CoroutineScope) {
        val job = scope.async {
            digitax.taximeter.getActiveTrip()
        }
        // runBlocking holds the caller here so the reply built below sees the final value of ret.
        runBlocking {
            try {
                // do the work
                withTimeout(digitax.timeout) {  //timeout
                    // uses Deferred.await() method to await for the result
                    val trip = job.await()
                    ret.element = 0
                    // With no active trip, status and amount are reset to zero instead of keeping
                    // earlier values.
                    if ( trip == null ) {
                        digitax.status = 0
                        digitax.amount = 0.0
                        digitax.printlog("getXstatus NO Trip")
                    }
                    else {
                        digitax.status = trip.meter.status.ordinal
                        digitax.amount = trip.meter.farePrice.toDouble()
                        digitax.printlog(
                            "getXstatus: " + trip.meter.status.ordinal + ", price: " + trip.meter.farePrice
                        )
                    }
                }
            } catch (timeoutException: TimeoutCancellationException) {
                digitax.addError("getXstatus", timeoutException.message);
                ret.element = -1
            }
        }
    val s: String = "{ \"result\":\"" + (if (ret.element == -1) "ERROR" else "OK") + "\" }"
    result.success(s)
    digitax.printlog("getXStatus: " + (System.currentTimeMillis() - start) + " ms")
    }
}
