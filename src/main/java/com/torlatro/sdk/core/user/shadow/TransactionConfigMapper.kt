/*
 * Converts a decoded config shadow into the TransactionConfig entity, replacing absent fields with
 * empty collections or zero.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.TransactionConfig

internal class TransactionConfigMapper(
    private val transactionConfigEntryMapper: TransactionConfigEntryMapper = TransactionConfigEntryMapper()
) {

    /**
     * Keeps the keys at both map levels and runs only the inner values through the entry mapper; a
     * null outer map becomes empty.
     */
    fun map(from: TransactionConfigShadow) = TransactionConfig(
        configByCurrency = from.configByCurrency?.mapValues { configByType ->
            configByType.value.mapValues { entry ->
                transactionConfigEntryMapper.map(entry.value)
            }
        }.orEmpty(),
        paymentSessionMaxIdleTimeMs = from.paymentSessionMaxIdleTimeMs ?: 0,
        supportedReaders = from.supportedReaders.orEmpty(),
    )
}
