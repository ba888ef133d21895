/*
 * Reads the odometer on the IO dispatcher and always answers the Flutter call with a hand-built
 * JSON string holding the result and four readings.
 */
package se.telvonor.driverapp

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal class GetOdometerResult(
    private val ret: Ref.IntRef,
    private val digitax: taxDigitax,
    private val result: MethodChannel.Result
) {
    suspend operator fun invoke() {
        val distance = Ref.LongRef()
        val speed = Ref.LongRef()
        val totalDistance = Ref.LongRef()
        val totalDistanceHired = Ref.LongRef()

        try {
            withContext(Dispatchers.IO) {
                GetOdometerBlock(
                    digitax,
                    distance,
                    speed,
                    totalDistance,
                    totalDistanceHired
                ).invoke()
            }

        } catch (e: Exception) {
            // This marks failure. A ret that arrives already at -1 is also reported as ERROR.
            ret.element = -1
            digitax.addError("getOdometer", e.message)
        }
        // The reply is sent on success and failure alike. Each reading is 0 unless the block wrote
        // it, and numbers go out unquoted, as in { "result":"OK","speed":12000,"distance":350,...
        // }.
        result.success(
            "{ " + '"' + "result" + '"' + ':' + '"' + (if (ret.element == -1) "ERROR" else "OK") + '"' + ',' +
                    '"' + "speed" + '"' + ':' + speed.element + ',' +
                    '"' + "distance" + '"' + ':' + distance.element + ',' +
                    '"' + "totalDistance" + '"' + ':' + totalDistance.element + ',' +
                    '"' + "totalDistanceHired" + '"' + ':' + totalDistanceHired.element + " }"
        )
    }
}
