/*
 * Copies one odometer reading into four LongRefs for the caller. It catches nothing, so a failure,
 * including a null total on the !! reads, reaches the caller, possibly after distance and speed
 * are already written.
 */
package se.telvonor.driverapp

import kotlin.jvm.internal.Ref

internal class GetOdometerBlock(
    private val digitax: taxDigitax,
    private val distance: Ref.LongRef,
    private val speed: Ref.LongRef,
    private val totalDistance: Ref.LongRef,
    private val totalDistanceHired: Ref.LongRef
) {
    suspend operator fun invoke() {
        val odometer = digitax.taximeter.digitaxExtension.getOdometer()
        distance.element = odometer.distance.meters
        speed.element = odometer.speed.metersPerHour
        totalDistance.element = odometer.totalDistance!!.meters
        totalDistanceHired.element = odometer.totalDistanceHired!!.meters
        digitax.printlog("distance: ${distance.element}, speed: ${speed.element}")
    }
}
