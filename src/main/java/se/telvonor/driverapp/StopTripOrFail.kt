package se.telvonor.driverapp

import com.landavik.digitax.core.service.TripService
import kotlin.jvm.internal.Ref

/**
 * Stops the running trip. Only ActiveTripAttributeException, which stopTrip declares, sets ret to
 * -1; other exceptions propagate, as in resumeTripOrFail.
 */
suspend fun stopTripOrFail(digitax: taxDigitax, ret: Ref.IntRef) {
    try {
        digitax.taximeter.stopTrip()
    } catch (e: TripService.ActiveTripAttributeException) {
        digitax.addError("stop", e.message)
        ret.element = -1
    }
}
