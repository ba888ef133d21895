/*
 * Suspending extension that passes the given print content straight to the taximeter's printer
 * service.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.printer.PrintContent

internal suspend fun DigitaxTaximeter.print(content: PrintContent) {
    printerService.print(content)
}
