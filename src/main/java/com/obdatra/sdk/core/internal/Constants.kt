/*
 * Holds fixed SDK values: the default currency, a device name, an activation URL, image asset file
 * names and header markers.
 */
package com.obdatra.sdk.core.internal

import com.obdatra.sdk.core.internal.model.Currency

object Constants {
    /**
     * Built once at object load; defaultCurrency returns this same instance on every read.
     */
    private val GBP_CURRENCY = Currency(3, "GBP", "British Pound", "£", "826")
    const val POS_DEVICE = "miura_m010"
    const val URL_ACTIVATE_CODE = "https://activate.payments.example"

    val defaultCurrency: Currency
        get() = GBP_CURRENCY

    object ASSETS {
        const val HIPS_FAIL: String = "hips-fail.png"
        const val HIPS_CONFIRM: String = "hips-confirm.png"
        const val HIPS_INSERT_OR_SWIPE: String = "hips-insert-or-swipe.png"
        const val HIPS_SUCCESS: String = "hips-success.png"
        const val HIPS_WAIT: String = "hips-wait.png"
        const val HIPS_WARNING: String = "hips-warning.png"
    }

    /**
     * Each KEY joined with its matching VALUE spells out the full header line, for example
     * NO_AUTH_HEADER_KEY + NO_AUTH_HEADER_VALUE gives "No-Authentication: true".
     */
    object Header {
        const val NO_AUTH_HEADER: String = "No-Authentication: true"
        const val NO_AUTH_HEADER_KEY: String = "No-Authentication"
        const val NO_AUTH_HEADER_VALUE: String = ": true"
        const val NO_DEFAULT_IDEMPOTENCY: String = "No-Idempotency: true"
        const val NO_DEFAULT_IDEMPOTENCY_KEY: String = "No-Idempotency"
        const val NO_DEFAULT_IDEMPOTENCY_VALUE: String = ": true"
    }
}
