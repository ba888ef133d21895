/*
 * Carries the body of a reversal request and turns it into a local reversal record.
 */
package com.obdatra.sdk.core.internal.model

data class HipsEmvReversalRequestBody(
  val reason: String,
  val original_idempotency_key: String? = null,
  val payment_id: String? = null
) {
  /**
   * A null payment_id or original_idempotency_key becomes an empty string, so the local record
   * gets non-null values.
   */
  fun map(): ReversalTransactionsLocal =
    ReversalTransactionsLocal(
      paymentId = payment_id.orEmpty(),
      originalIdempotencyKey = original_idempotency_key.orEmpty(),
      reason = reason
    )
}
