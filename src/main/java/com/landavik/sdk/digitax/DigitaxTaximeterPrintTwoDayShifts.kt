/*
 * Suspending extension that forwards to the printer service's printTwoDayShifts call.
 */
package com.landavik.sdk.digitax

internal suspend fun DigitaxTaximeter.printTwoDayShifts() {
    printerService.printTwoDayShifts()
}
