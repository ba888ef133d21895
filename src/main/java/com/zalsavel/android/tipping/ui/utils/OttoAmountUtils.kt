/*
 * Joins an amount and its currency symbol into one display string with a space, placing the symbol
 * on the side given by the amount's currency position.
 */
package com.zalsavel.android.tipping.ui.utils

import com.zalsavel.ui.components.totalamount.OttoTotalAmountCurrencyPosition
import com.zalsavel.ui.text.OttoAmount

internal fun OttoAmount.toFormattedString(): String {
    if (currencySymbol.isEmpty()) {
        return this.amountString
    }
    return when (currencyPosition) {
        OttoTotalAmountCurrencyPosition.START -> "$currencySymbol $amountString"
        OttoTotalAmountCurrencyPosition.END -> "$amountString $currencySymbol"
    }
}
