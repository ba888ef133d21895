/*
 * Resets the odometer via the digitax extension, copies the returned readings into the caller's
 * reference cells, then logs distance and speed.
 */
package se.telvonor.driverapp

import com.landavik.digitax.core.model.OdometerValue
import kotlin.jvm.internal.Ref

suspend fun readOdometer(
    digitax: taxDigitax,
    distance: Ref.LongRef,
    speed: Ref.LongRef,
    totalDistance: Ref.LongRef,
    totalDistanceHired: Ref.LongRef
) {
    val lastResetOdometer: OdometerValue

    lastResetOdometer = digitax.taximeter.digitaxExtension.resetOdometer()
    distance.element = lastResetOdometer.distance.meters
    speed.element = lastResetOdometer.speed.metersPerHour
    // Throws if either total is null, and distance and speed are already written by then.
    totalDistance.element = lastResetOdometer.totalDistance!!.meters
    totalDistanceHired.element = lastResetOdometer.totalDistanceHired!!.meters
    digitax.printlog("distance: ${distance.element}, speed: ${speed.element}")
}
