/*
 * Suspending extension that has the taximeter's printer service print the last trip receipt.
 */
package com.landavik.sdk.digitax

internal suspend fun DigitaxTaximeter.printLastTripReceipt() {
    printerService.printLastTripReceipt()
}
