package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.Shift

/**
 * Close the current open shift with the given break time.
 */
suspend fun DigitaxTaximeter.runCloseShift(breakTimeMinutes: Int): Shift {
    // Break minutes are forwarded as given, with no range check here.
    return shiftService.closeShift(breakTimeMinutes)
}
