/*
 * Suspending extension that has the taximeter's printer service print the last six receipts.
 */
package com.landavik.sdk.digitax

internal suspend fun DigitaxTaximeter.printLastSixReceipts() {
    printerService.printLastSixReceipts()
}
