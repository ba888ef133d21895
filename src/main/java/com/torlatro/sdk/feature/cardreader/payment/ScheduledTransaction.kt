package com.torlatro.sdk.feature.cardreader.payment

/**
 * Immutable amount, reference and features value, constructible only inside this module.
 */
class ScheduledTransaction internal constructor(
    val amount: Long,
    val reference: TransactionReference,
    val features: Long
)
