/*
 * Suspending extension that resumes a trip through the taximeter's trip service.
 */
package com.landavik.sdk.digitax

internal suspend fun DigitaxTaximeter.resumeTrip() {
    tripService.resumeTrip()
}
