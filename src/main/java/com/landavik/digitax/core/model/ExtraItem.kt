/*
 * An extra charge with its own VAT percent; plus and minus combine the prices of two items.
 */
package com.landavik.digitax.core.model

class ExtraItem(val name: String, val price: Price, val vatPercent: Int, val addToSalary: Boolean = true) {
    operator fun plus(extraItem: ExtraItem): Price {
        return price + extraItem.price
    }

    operator fun minus(extraItem: ExtraItem): Price {
        return price - extraItem.price
    }

    val vatPrice: Price
        get() {
            if (vatPercent == 0) {
                return Price.ZERO.scaleBy(price.amount.scale())
            }
            // This gives the VAT share of a price that includes VAT: at 25%, the divisor is 5, so
            // 125 yields 25.
            val vat = 1 + 100 / vatPercent.toDouble()
            return price / vat
        }
}
