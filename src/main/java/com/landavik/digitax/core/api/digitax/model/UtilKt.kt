/*
 * Turns a whole-number money amount, counted in the unit set by MoneyDecimalDigits, into a Price.
 */
package com.landavik.digitax.core.api.digitax.model

import com.landavik.digitax.core.api.digitax.messages.MoneyDecimalDigits
import com.landavik.digitax.core.model.Price

internal fun createPrice(amount: Int?, decimalDigits: MoneyDecimalDigits): Price {
    return when {
        // Null and zero both skip the division and give Price.ZERO.
        amount == null || amount == 0 -> Price.ZERO
        else -> {
            val value = amount.toBigDecimal()
            when (decimalDigits) {
                MoneyDecimalDigits.None -> Price(value).scaleBy(0)
                // For example, 1234 in Cents is divided by 100 to give 12.34 before scaleBy(2).
                MoneyDecimalDigits.Cents -> Price(value.divide(100.toBigDecimal())).scaleBy(2)
                MoneyDecimalDigits.Mills -> Price(value.divide(1000.toBigDecimal())).scaleBy(3)
            }
        }
    }
}
