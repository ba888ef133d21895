/*
 * Suspending extension that has the taximeter's printer service print the last closed shift.
 */
package com.landavik.sdk.digitax

internal suspend fun DigitaxTaximeter.printLastClosedShift() {
    printerService.printLastClosedShift()
}
