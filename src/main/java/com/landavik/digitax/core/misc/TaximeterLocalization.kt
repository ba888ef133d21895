/*
 * Supplies receipt label strings per market; the sealed class has one subtype, Sweden, giving
 * Swedish words for extras, VAT and total.
 */
package com.landavik.digitax.core.misc

sealed class TaximeterLocalization(val receiptExtrasHeader: String, val vat: String, val receiptExtrasTotal: String) {
    object Sweden : TaximeterLocalization(
        receiptExtrasHeader = "extras",
        vat = "moms",
        receiptExtrasTotal = "totalt"
    )
}
