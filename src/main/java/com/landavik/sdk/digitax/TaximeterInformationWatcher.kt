/*
 * Copies each taximeter information value from the API flow into the taximeter's state flow,
 * replacing whatever value it held before.
 */
package com.landavik.sdk.digitax

import kotlinx.coroutines.flow.update

internal class TaximeterInformationWatcher(
    private val taximeter: DigitaxTaximeter
) {
    suspend fun run() {
        taximeter.taximeterAPI.taximeterInformationState.collect { value ->
            taximeter._taximeterInformationState.update { value }
        }
    }
}
