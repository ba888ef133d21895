/*
 * Sends bookingId to the taximeter as a UInt; an active-trip rejection is logged and sets ret to
 * -1.
 */
package se.telvonor.driverapp

import com.landavik.digitax.core.service.TripService
import kotlin.jvm.internal.Ref

suspend fun taxDigitax.setBookingId(bookingId: Int, ret: Ref.IntRef) {
    try {
        taximeter.setBookingID(bookingId.toUInt())
    } catch (e: TripService.ActiveTripAttributeException) {
        addError("setBookingId", e.message)
        ret.element = -1
    }
}
