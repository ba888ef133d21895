package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.Shift

/**
 * Get the currently active shift.
 */
suspend fun DigitaxTaximeter.runGetActiveShift(): Shift? {
    // The result is nullable, so callers must handle a null from shiftService.
    return shiftService.getActiveShift()
}
