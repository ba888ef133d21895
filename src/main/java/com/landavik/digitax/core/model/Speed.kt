/*
 * Stores speed as meters per hour.
 */
package com.landavik.digitax.core.model

import java.math.BigDecimal
import java.math.RoundingMode

data class Speed(val metersPerHour: Long) {
    fun toKmPerHour(precision: Int = 1): BigDecimal {
        // 12345 m/h gives 12.345 km/h, which rounds HALF_UP to 12.3 at precision 1.
        return BigDecimal.valueOf(metersPerHour, 3).setScale(precision, RoundingMode.HALF_UP)
    }
}
