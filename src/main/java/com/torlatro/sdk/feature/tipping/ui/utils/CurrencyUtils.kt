/*
 * Maps supported currencies to the string resources used to speak an amount in words, pairing
 * main-unit forms with minor-unit forms. Each form map is keyed by a plural category, "one" or
 * "other", so a caller can pick the resource that fits a count. Several currencies reuse the same
 * maps: SEK, DKK and NOK share the krona and ore forms, and USD and EUR share cents.
 */
package com.torlatro.sdk.feature.tipping.ui.utils

import com.torlatro.sdk.feature.cardreader.payment.R
import java.util.Currency

object CurrencyUtils {
    /**
     * Only "one" and "other" are present, so a lookup for any other plural category returns null.
     */
    private val DOLLAR_FORMS = mapOf(
        "other" to R.string.speech_payment_total_amount_dollars_other,
        "one" to R.string.speech_payment_total_amount_dollars_one,
    )
    private val POUND_FORMS = mapOf(
        "other" to R.string.speech_payment_total_amount_pounds_other,
        "one" to R.string.speech_payment_total_amount_pounds_one,
    )
    private val EURO_FORMS = mapOf(
        "other" to R.string.speech_payment_total_amount_euros_other,
        "one" to R.string.speech_payment_total_amount_euros_one,
    )
    private val PESO_FORMS = mapOf(
        "other" to R.string.speech_payment_total_amount_pesos_other,
        "one" to R.string.speech_payment_total_amount_pesos_one,
    )
    private val REAL_FORMS = mapOf(
        "other" to R.string.speech_payment_total_amount_reals_other,
        "one" to R.string.speech_payment_total_amount_reals_one,
    )
    private val KRONA_FORMS = mapOf(
        "other" to R.string.speech_payment_total_amount_kronas_other,
        "one" to R.string.speech_payment_total_amount_kronas_one,
    )
    private val ORE_FORMS = mapOf(
        "other" to R.string.speech_payment_total_amount_ores_other,
        "one" to R.string.speech_payment_total_amount_ores_one,
    )
    private val CENTAVO_FORMS = mapOf(
        "other" to R.string.speech_payment_total_amount_centavos_other,
        "one" to R.string.speech_payment_total_amount_centavos_one,
    )
    private val CENTS_FORMS = mapOf(
        "other" to R.string.speech_payment_total_amount_cents_other,
        "one" to R.string.speech_payment_total_amount_cents_one,
    )
    private val PENCE_FORMS = mapOf(
        "other" to R.string.speech_payment_total_amount_pences_other,
        "one" to R.string.speech_payment_total_amount_pences_one,
    )

    /**
     * The map is built on first read, with no locking. Currency.getInstance throws for an unknown
     * code, so a bad code would fail at that first read. Each value holds the main-unit forms
     * first and the minor-unit forms second; for example, GBP gives the pound forms, then the
     * pence forms.
     */
    val CURRENCY_FORMS by lazy(LazyThreadSafetyMode.NONE) {
        mapOf(
            Currency.getInstance("USD") to (DOLLAR_FORMS to CENTS_FORMS),
            Currency.getInstance("GBP") to (POUND_FORMS to PENCE_FORMS),
            Currency.getInstance("SEK") to (KRONA_FORMS to ORE_FORMS),
            Currency.getInstance("EUR") to (EURO_FORMS to CENTS_FORMS),
            Currency.getInstance("DKK") to (KRONA_FORMS to ORE_FORMS),
            Currency.getInstance("NOK") to (KRONA_FORMS to ORE_FORMS),
            Currency.getInstance("MXN") to (PESO_FORMS to CENTAVO_FORMS),
            Currency.getInstance("BRL") to (REAL_FORMS to CENTAVO_FORMS)
        )
    }
}
