package com.obdatra.sdk.core.internal.model

internal class ReversalTransactionsLocal(
        var id: Long = 0,
        var paymentId: String = "",
        var originalIdempotencyKey: String = "",
        var reason: String = ""
) {
    /**
     * Sends paymentId when it is non-empty, otherwise originalIdempotencyKey; the other field is
     * always null.
     */
    fun map() = HipsEmvReversalRequestBody(
            reversalIntent = reason,
            originalIdempotencyKey = if (paymentId.isEmpty()) originalIdempotencyKey else null,
            paymentId = if (paymentId.isEmpty()) null else paymentId)
}
