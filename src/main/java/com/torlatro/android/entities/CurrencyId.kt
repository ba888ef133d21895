package com.torlatro.android.entities

/**
 * ISO 4217 codes of the currencies users can have; UNKNOWN is a currency the SDK does not know.
 */
enum class CurrencyId {
    SEK,
    NOK,
    DKK,
    EUR,
    GBP,
    USD,
    CHF,
    PLN,
    BRL,
    MXN,
    AUD,
    UNKNOWN,
}
