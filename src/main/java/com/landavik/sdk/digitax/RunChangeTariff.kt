package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.Price
import com.landavik.digitax.core.model.Tariff

/**
 * Change the active tariff with the given fixed price.
 */
suspend fun DigitaxTaximeter.runChangeTariff(tariff: Tariff, fixedPrice: Price) {
    // Tariff and fixed price go unchanged to tripService; this function performs no checks.
    tripService.changeTariff(tariff, fixedPrice)
}
