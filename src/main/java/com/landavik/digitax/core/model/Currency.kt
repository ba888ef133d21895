/*
 * Lists the supported currencies with their display symbols, rejects any symbol longer than two
 * characters when the enum initialises, and picks SWEDEN as DEFAULT.
 */
package com.landavik.digitax.core.model

/**
 * Agnostic structure of currency
 */
enum class Currency(val symbol: String) {
    SWEDEN("kr");

    init {
        require(symbol.length <= 2) { "Currency symbol is not allowed to be larger than 2" }
    }
    companion object {
        val DEFAULT: Currency = SWEDEN
    }
}
