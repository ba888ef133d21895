/*
 * Maps currencies to the string resources used to speak a total amount, with one table for the
 * major unit and one for the minor unit. Each table is keyed by plural category name and yields a
 * resource id. CURRENCY_FORMS pairs each listed currency with its major and minor tables, and
 * currencies that use the same spoken names share tables.
 */
package com.zalsavel.android.tipping.ui.utils

import com.zalsavel.payments.android.payment.R
import java.util.Currency
import kotlin.LazyThreadSafetyMode.NONE

internal object CurrencyUtils {

    /**
     * The only keys are "one" and "other", so a lookup with any other plural category returns
     * null.
     */
    val CENTS_FORMS: Map<String, Int> = mapOf(
        "other" to R.string.speech_payment_total_amount_cents_other,
        "one" to R.string.speech_payment_total_amount_cents_one
    )

    val PENCE_FORMS: Map<String, Int> = mapOf(
        "other" to R.string.speech_payment_total_amount_pences_other,
        "one" to R.string.speech_payment_total_amount_pences_one
    )

    val ORE_FORMS: Map<String, Int> = mapOf(
        "other" to R.string.speech_payment_total_amount_ores_other,
        "one" to R.string.speech_payment_total_amount_ores_one
    )

    val CENTAVO_FORMS: Map<String, Int> = mapOf(
        "other" to R.string.speech_payment_total_amount_centavos_other,
        "one" to R.string.speech_payment_total_amount_centavos_one
    )

    val DOLLAR_FORMS: Map<String, Int> = mapOf(
        "other" to R.string.speech_payment_total_amount_dollars_other,
        "one" to R.string.speech_payment_total_amount_dollars_one
    )

    val POUND_FORMS: Map<String, Int> = mapOf(
        "other" to R.string.speech_payment_total_amount_pounds_other,
        "one" to R.string.speech_payment_total_amount_pounds_one
    )

    val EURO_FORMS: Map<String, Int> = mapOf(
        "other" to R.string.speech_payment_total_amount_euros_other,
        "one" to R.string.speech_payment_total_amount_euros_one
    )

    /**
     * SEK, DKK and NOK all share this table, so all three are spoken with the same krona and ore
     * strings.
     */
    val KRONA_FORMS: Map<String, Int> = mapOf(
        "other" to R.string.speech_payment_total_amount_kronas_other,
        "one" to R.string.speech_payment_total_amount_kronas_one
    )

    val PESO_FORMS: Map<String, Int> = mapOf(
        "other" to R.string.speech_payment_total_amount_pesos_other,
        "one" to R.string.speech_payment_total_amount_pesos_one
    )

    val REAL_FORMS: Map<String, Int> = mapOf(
        "other" to R.string.speech_payment_total_amount_reals_other,
        "one" to R.string.speech_payment_total_amount_reals_one
    )

    /**
     * Pair.first is the major-unit table and Pair.second is the minor-unit table, and a currency
     * not listed here yields null from get. The NONE mode builds the map on first access without a
     * lock, so it assumes access from a single thread.
     */
    val CURRENCY_FORMS: Map<Currency, Pair<Map<String, Int>, Map<String, Int>>> by lazy(NONE) {
        // EUR shares CENTS_FORMS with USD, and BRL shares CENTAVO_FORMS with MXN.
        mapOf(
            Pair(
                Currency.getInstance("USD"),
                Pair(DOLLAR_FORMS, CENTS_FORMS)
            ),
            Pair(
                Currency.getInstance("GBP"),
                Pair(POUND_FORMS, PENCE_FORMS)
            ),
            Pair(
                Currency.getInstance("SEK"),
                Pair(KRONA_FORMS, ORE_FORMS)
            ),
            Pair(
                Currency.getInstance("EUR"),
                Pair(EURO_FORMS, CENTS_FORMS)
            ),
            Pair(
                Currency.getInstance("DKK"),
                Pair(KRONA_FORMS, ORE_FORMS)
            ),
            Pair(
                Currency.getInstance("NOK"),
                Pair(KRONA_FORMS, ORE_FORMS)
            ),
            Pair(
                Currency.getInstance("MXN"),
                Pair(PESO_FORMS, CENTAVO_FORMS)
            ),
            Pair(
                Currency.getInstance("BRL"),
                Pair(REAL_FORMS, CENTAVO_FORMS)
            )
        )
    }
}
