/*
 * Suspending extension that has the taximeter's printer service print the police report.
 */
package com.landavik.sdk.digitax

internal suspend fun DigitaxTaximeter.printPoliceReport() {
    printerService.printPoliceReport()
}
