/*
 * Holds the details needed to reverse a payment and turns them into an EMV reversal request body.
 */
package com.obdatra.sdk.core.internal.model

class ReversalTransactionsLocal(
        var id: Long = 0,
        var paymentId: String = "",
        var originalIdempotencyKey: String = "",
        var reason: String = ""
) {
    /**
     * Exactly one identifier is sent. If paymentId is empty, payment_id becomes null and
     * originalIdempotencyKey is sent. Otherwise only paymentId is sent.
     */
    fun map() = HipsEmvReversalRequestBody(
            reason = reason,
            original_idempotency_key = if (paymentId.isEmpty()) originalIdempotencyKey else null,
            payment_id = if (paymentId.isEmpty()) null else paymentId)
}
