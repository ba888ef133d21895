/*
 * Transaction settings read from JSON, with per-currency entries keyed by a string. Missing keys
 * give null rather than failing.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.CurrencyId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Finding a limit needs two lookups, currency first and then the entry's string key.
 */
@Serializable
internal data class TransactionConfigShadow(
    @SerialName("CONFIG_BY_CURRENCY")
    val configByCurrency: Map<CurrencyId, Map<String, TransactionConfigEntryShadow>>? = null,
    @SerialName("PAYMENT_SESSION_MAX_IDLE_TIME_MS")
    val paymentSessionMaxIdleTimeMs: Long? = null,
    @SerialName("SUPPORTED_READERS")
    val supportedReaders: List<String>? = null,
)
