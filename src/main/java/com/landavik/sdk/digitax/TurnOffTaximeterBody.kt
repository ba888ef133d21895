/*
 * Turns the taximeter off by calling vehicleService's turnOff, with no other steps.
 */
package com.landavik.sdk.digitax

internal suspend fun DigitaxTaximeter.turnOffTaximeterBody() {

    vehicleService.turnOff()
}
