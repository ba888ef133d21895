/*
 * Converts minor-unit amounts to major units and formats them with the locale's currency pattern,
 * either as one string or split into number and symbol. Each call builds a fresh NumberFormat from
 * the builder's currency, locale and coin setting, so no format state is shared between calls. The
 * Builder requires a currency and falls back to the default locale.
 */
package com.zalsavel.ui.text

import com.zalsavel.ui.components.totalamount.OttoTotalAmountCurrencyPosition
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Formats amounts given in minor units (999 is 9.99 in a two-decimal currency) in a currency and
 * locale.
 */
class CurrencyFormatter private constructor(
    private val currency: Currency,
    private val locale: Locale,
    private val dropCoins: Boolean,
) {

    private fun numberFormat(): NumberFormat = NumberFormat.getCurrencyInstance(locale).apply {
        currency = this@CurrencyFormatter.currency
        // Currencies with no defined fraction digits report -1, which is taken here as 0.
        val digits = if (dropCoins) 0 else this@CurrencyFormatter.currency.defaultFractionDigits.coerceAtLeast(0)
        minimumFractionDigits = digits
        maximumFractionDigits = digits
    }

    /**
     * toLong drops any fraction first; with two digits 999 becomes 9.99, and with zero digits it
     * stays 999.
     */
    private fun toMajor(amount: Number): BigDecimal =
        BigDecimal.valueOf(amount.toLong()).movePointLeft(currency.defaultFractionDigits.coerceAtLeast(0))

    /**
     * E.g. 999 in USD, en_US: "$9.99".
     */
    fun format(amount: Number): CharSequence = numberFormat().format(toMajor(amount))

    /**
     * The same amount split into number and symbol, with the symbol on the locale's side.
     */
    fun formatAsOttoAmount(amount: Number): OttoAmount {
        val format = numberFormat() as? DecimalFormat
        val symbol = currency.getSymbol(locale)
        val number = (format?.clone() as? DecimalFormat)?.apply {
            decimalFormatSymbols = DecimalFormatSymbols.getInstance(locale).apply { currencySymbol = "" }
            positivePrefix = positivePrefix.replace("\u00A4", "")
            positiveSuffix = positiveSuffix.replace("\u00A4", "")
        }?.format(toMajor(amount))?.trim() ?: toMajor(amount).toPlainString()
        // The en_US pattern "¤#,##0.00" gives START and a pattern ending in ¤ gives END; with no
        // DecimalFormat the default is START.
        val symbolFirst = format?.toPattern()?.trim()?.startsWith("\u00A4") ?: true
        return OttoAmount(
            amountString = number,
            currencySymbol = symbol,
            currencyPosition = if (symbolFirst) OttoTotalAmountCurrencyPosition.START else OttoTotalAmountCurrencyPosition.END,
        )
    }

    class Builder {
        private var currency: Currency? = null
        private var locale: Locale = Locale.getDefault()
        private var dropCoins = false

        fun currency(currency: Currency) = apply { this.currency = currency }

        fun locale(locale: Locale) = apply { this.locale = locale }

        /**
         * Whole major units only: 999 in USD shows as "$10".
         */
        fun dropCoins() = apply { dropCoins = true }

        /**
         * Throws IllegalArgumentException when currency was never set; locale is the default read
         * when the Builder was made.
         */
        fun build() = CurrencyFormatter(requireNotNull(currency) { "No currency" }, locale, dropCoins)
    }
}
