/*
 * Renders an amount as text: the bare amount when the symbol is empty, otherwise the symbol joined
 * by one space before or after it.
 */
package com.torlatro.sdk.feature.tipping.ui.utils

import com.zalsavel.ui.components.totalamount.OttoTotalAmountCurrencyPosition
import com.zalsavel.ui.text.OttoAmount

fun OttoAmount.toFormattedString() =
    if (currencySymbol.isEmpty()) {
        amountString
    } else {
        when (currencyPosition) {
            OttoTotalAmountCurrencyPosition.START -> "$currencySymbol $amountString"
            OttoTotalAmountCurrencyPosition.END -> "$amountString $currencySymbol"
        }
    }
