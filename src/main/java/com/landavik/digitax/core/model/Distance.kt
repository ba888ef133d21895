package com.landavik.digitax.core.model

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Agnostic structure of distance
 */
data class Distance(val meters: Long) {
    /**
     * Custom rounding that rounds .5 -> 1, instead of to the even neighbour.
     *
     * @param precision decimal precision,eg 1 means it is a 0.0 rounding
     * @return the distance in kilometres, rounded
     */
    fun toKm(precision: Int = 1): BigDecimal = BigDecimal.valueOf(meters, 3)
        .setScale(precision, RoundingMode.HALF_UP)
}
