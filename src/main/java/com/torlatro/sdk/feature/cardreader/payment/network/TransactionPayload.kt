/*
 * Holds a protocol state, which is always present, and an optional conversation result.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

class TransactionPayload(
    val state: String,
    val result: String?
)
