/*
 * Resumes the current trip; only an active-trip attribute failure is logged and sets ret to -1,
 * while other exceptions propagate.
 */
package se.telvonor.driverapp

import com.landavik.digitax.core.service.TripService
import kotlin.jvm.internal.Ref

suspend fun resumeTripOrFail(digitax: taxDigitax, ret: Ref.IntRef) {
    try {
        digitax.taximeter.resumeTrip()
    }  catch (e: TripService.ActiveTripAttributeException) {
        digitax.addError("resume", e.message)
        ret.element = -1
    }
}
