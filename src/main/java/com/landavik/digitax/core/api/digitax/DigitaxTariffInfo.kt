/*
 * Describes one tariff block's pricing: per-km, per-hour, start and minimum prices, with a tariff
 * type.
 */
package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.model.Price

data class DigitaxTariffInfo(
    val blockId: Int,
    val tariffName: Int,
    val tariffType: TariffType,
    val kmPrice: Price,
    val hourPrice: Price,
    val startPrice: Price,
    val minPrice: Price,
) {
    enum class TariffType {
        Sum,
        BreakPoint,
        Fixed,
    }

    /**
     * Relies on Price equality with Price.ZERO.
     */
    val hasStartPrice get() = startPrice != Price.ZERO

    override fun toString(): String {
        // minPrice is left out of this text.
        return "$blockId - $tariffName - $tariffType - $kmPrice/km, $hourPrice/h, start: $startPrice"
    }
}
