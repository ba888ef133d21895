/*
 * Fetches taximeter information from vehicleService and returns it without changes.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.TaximeterInformation

internal suspend fun DigitaxTaximeter.taximeterInformationBody(
): TaximeterInformation {

	return vehicleService.getTaximeterInformation()
}
