package com.zalsavel.ui.text

import com.zalsavel.ui.components.totalamount.OttoTotalAmountCurrencyPosition

/**
 * An amount split for display: the number, the currency symbol and on which side the symbol
 * stands.
 */
data class OttoAmount(
    val amountString: String,
    val currencySymbol: String,
    val currencyPosition: OttoTotalAmountCurrencyPosition,
)
