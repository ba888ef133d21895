package com.torlatro.android.entities

/**
 * ISO 3166-1 alpha-2 codes of the countries users can be in.
 */
enum class CountryId {
    SE,
    NO,
    DK,
    FI,
    DE,
    NL,
    FR,
    ES,
    IT,
    GB,
    IE,
    US,
    BR,
    MX,
    AU,
}
