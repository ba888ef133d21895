/*
 * Flattens a TransactionConfig into the configuration list the validator reads, and defines the
 * type string that marks the card payment entry.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.TransactionConfig

/**
 * The validator finds the card configuration by comparing each entry's type with this value.
 */
internal const val PAYMENT_METHOD_CARD = "EMV"

// one configuration per currency and payment type; missing limits map to 0
fun TransactionConfig.toPaymentMethodConfiguration(): List<PaymentMethodConfiguration> =
    configByCurrency.flatMap { (currency, configs) ->
        configs.toList().map { (type, entry) ->
            PaymentMethodConfiguration(
                type,
                currency.name,
                entry.minTransactionAmount ?: 0L,
                entry.maxTransactionAmount ?: 0L
            )
        }
    }
