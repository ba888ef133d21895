/*
 * Holds decline details. Every field may be null, and transactionId defaults to null.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

class TransactionDeclinedPayload(
    val state: String?,
    val result: String?,
    val title: String?,
    val description: String?,
    val transactionId: String? = null,
)
