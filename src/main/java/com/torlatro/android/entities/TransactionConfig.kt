package com.torlatro.android.entities

/**
 * The payment limits of the user, per currency and then per payment type (e.g. "EMV"), and the
 * reader models the user may pair.
 */
data class TransactionConfig(
    val configByCurrency: Map<CurrencyId, Map<String, TransactionConfigEntry>>,
    val paymentSessionMaxIdleTimeMs: Long,
    val supportedReaders: List<String>,
)
