package com.landavik.digitax.core.api.digitax.model

import com.landavik.digitax.core.api.digitax.messages.MoneyDecimalDigits
import com.landavik.digitax.core.model.Price

/**
 * Null and zero both go through convertToBigDecimal(0).
 */
fun createPrice(amount: Int?, decimalDigits: MoneyDecimalDigits): Price {
    val bigAmount = if (amount == null || amount == 0) {
        decimalDigits.convertToBigDecimal(0)
    } else {
        decimalDigits.convertToBigDecimal(amount)
    }

    return Price(
        amount = bigAmount
    )
}

/**
 * The same conversion called on the amount, as the meter code writes it.
 */
fun Int.createPrice(decimalDigits: MoneyDecimalDigits): Price = createPrice(this, decimalDigits)
