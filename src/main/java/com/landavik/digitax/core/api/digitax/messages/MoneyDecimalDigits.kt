/*
 * Tracks how many decimal places an integer money amount carries and builds BigDecimal values with
 * that scale.
 */
package com.landavik.digitax.core.api.digitax.messages

import java.math.BigDecimal

enum class MoneyDecimalDigits {
    None,
    Cents,    // 2
    Mills;    // 3

    /**
     * The int is the unscaled value, so Cents with 1234 yields 12.34 and None with 1234 yields
     * 1234.
     */
    fun convertToBigDecimal(value: Int): BigDecimal = when (this) {
        MoneyDecimalDigits.None -> BigDecimal.valueOf(value.toLong(), 0)
        MoneyDecimalDigits.Cents -> BigDecimal.valueOf(value.toLong(), 2)
        MoneyDecimalDigits.Mills -> BigDecimal.valueOf(value.toLong(), 3)
    }

    companion object {
        /**
         * Byte 4 gives Cents, 8 gives Mills, and every other value, 0 included, gives None.
         */
        fun parse(moneyDecimalDigits: Byte): MoneyDecimalDigits = when (moneyDecimalDigits) {
            4.toByte() -> Cents
            8.toByte() -> Mills
            else -> None
        }
    }
}
