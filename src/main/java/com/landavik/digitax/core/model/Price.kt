/*
 * Wraps a BigDecimal money amount. Two prices are equal by value whatever their scale, and
 * arithmetic returns new Price objects.
 */
package com.landavik.digitax.core.model

import java.math.BigDecimal
import java.math.RoundingMode

data class Price(val amount: BigDecimal) {

    /**
     * BigDecimal(double) keeps the exact binary value before HALF_UP rounding, so Price(12.5)
     * becomes 12.50.
     */
    constructor(amount: Double = 0.0, precision: Int = 2) : this(BigDecimal(amount).setScale(precision, RoundingMode.HALF_UP))

    /**
     * The long is taken as an unscaled value, so Price(1250) is 12.50.
     */
    constructor(amount: Long, precision: Int = 2) : this(BigDecimal.valueOf(amount, precision))

    fun scaleBy(scale: Int): Price {
        return Price(amount.setScale(scale, RoundingMode.HALF_UP))
    }

    // Scale-independent, consistent with equals
    override fun hashCode(): Int {
        // Stripping trailing zeros makes 1.0 and 1.00 hash alike, since equals treats them as
        // equal.
        return amount.stripTrailingZeros().hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }

        if (other !is Price) {
            return false
        }

        return this.amount.compareTo(other.amount) == 0
    }


    operator fun plus(price: Price): Price {
        return Price(this.amount.add(price.amount))
    }

    operator fun minus(price: Price): Price {
        return Price(this.amount.subtract(price.amount))
    }

    fun div(price: Price): Price {
        // The quotient keeps this price's scale. Price(10.00).div(3) gives 3.33. A zero divisor
        // throws ArithmeticException.
        return Price(this.amount.divide(price.amount, RoundingMode.HALF_UP).setScale(amount.scale(), RoundingMode.HALF_UP))
    }

    fun div(int: Int): Price {
        return this.div(int.toDouble())
    }

    operator fun div(double: Double): Price {
        // The divisor is held at nine decimals before dividing.
        return this.div(Price(BigDecimal(double).setScale(9, RoundingMode.HALF_UP)))
    }

    fun toDouble(): Double {
        return amount.toDouble()
    }

    override fun toString(): String {
        return amount.toString()
    }

    fun debugString(): String {
        return "Price[${amount.scale()}]: ${amount}"
    }

    companion object {
        val ZERO = Price(BigDecimal.ZERO)
    }
}
