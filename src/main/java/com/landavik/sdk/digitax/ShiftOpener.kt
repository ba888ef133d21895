/*
 * Opens a shift for one car and driver ID pair through the shift service and returns the resulting
 * Shift.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.Shift

private class ShiftOpener(
    private val taximeter: DigitaxTaximeter,
    private val carID: Int,
    private val driverID: Int
) {
    suspend fun run(): Shift {
        return taximeter.shiftService.openShift(carID, driverID)
    }
}
