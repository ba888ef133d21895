/*
 * Maps Digitax tariff codes to Tariff values and back: codes 60, 61 and 62 select static
 * fixed-price tariffs, and normalizedValue turns 97 to 99 into those codes.
 */
package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.digitax.model.UInt8
import com.landavik.digitax.core.api.digitax.model.intValue
import com.landavik.digitax.core.model.Tariff

/**
 * Other codes keep their raw value, unlike the Int overload.
 */
fun UInt8.toDigitaxTariff(): Tariff {
    return when (intValue()) {
        60 -> DigitaxStaticTariffs.fixedPriceNoVAT
        61 -> DigitaxStaticTariffs.fixedPriceTransport
        62 -> DigitaxStaticTariffs.fixedPrice
        else -> Tariff(intValue(), false)
    }
}

/**
 * Codes above 100 lose 100, so 105 gives 5, while 100 stays 100.
 */
fun Int.toDigitaxTariff(): Tariff {
    return when (this) {
        60 -> DigitaxStaticTariffs.fixedPriceNoVAT
        61 -> DigitaxStaticTariffs.fixedPriceTransport
        62 -> DigitaxStaticTariffs.fixedPrice
        else -> Tariff(
            value = if (this > 100) this - 100 else this,
            fixedPrice = false,
        )
    }
}

val Tariff.normalizedValue: Byte
    get() = when (value) {
        97 -> 60.toByte() // no vat
        98 -> 61.toByte() // transport
        99 -> 62.toByte() // fixed
        else -> value.toByte()
    }
