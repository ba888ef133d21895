/*
 * Which side of the amount its currency symbol is shown.
 */
package com.zalsavel.ui.components.totalamount

enum class OttoTotalAmountCurrencyPosition {
    START,
    END,
}
