/*
 * Reads and resets the odometer on the IO dispatcher, then replies on the Flutter method channel
 * with a JSON string holding the readings and an OK or ERROR status.
 */
package se.telvonor.driverapp

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun resetOdometerAndReply(
    digitax: taxDigitax,
    ret: Ref.IntRef,
    result: MethodChannel.Result
) {
    val distance = Ref.LongRef()
    val speed = Ref.LongRef()
    val totalDistance = Ref.LongRef()
    val totalDistanceHired = Ref.LongRef()

    try {
        withContext(Dispatchers.IO) { readOdometer(digitax, distance, speed, totalDistance, totalDistanceHired) }
    } catch (e: Exception) {
        ret.element = -1
        digitax.addError("resetOdometer", e.message)
    }
    // ERROR also results if ret was already -1 on entry; on failure, any reading not yet copied
    // stays 0.
    val s = if (ret.element == -1) "ERROR" else "OK"
    val ans = "{ \"result\":\"$s\",\"speed\":${speed.element},\"distance\":${distance.element},\"totalDistance\":${totalDistance.element},\"totalDistanceHired\":${totalDistanceHired.element} }"
    result.success(ans)
}
