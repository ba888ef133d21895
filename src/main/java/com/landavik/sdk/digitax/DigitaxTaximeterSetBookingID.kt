/*
 * Suspending extension that hands a booking ID to the trip service as an unsigned integer.
 */
package com.landavik.sdk.digitax

internal suspend fun DigitaxTaximeter.setBookingID(bookingID: Int) {
    // toUInt keeps the bit pattern and does not reject negatives, so -1 arrives as 4294967295.
    tripService.setBookingID(bookingID.toUInt())
}
