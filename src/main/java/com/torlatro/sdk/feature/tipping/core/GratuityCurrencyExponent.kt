/*
 * Two fixed currency exponent settings, each carrying its own hex code.
 */
package com.torlatro.sdk.feature.tipping.core

sealed class GratuityCurrencyExponent(
    val hexCode: Int,
) {
    object CentsNotAllowed : GratuityCurrencyExponent(2)

    object CentsAllowed : GratuityCurrencyExponent(0)
}
