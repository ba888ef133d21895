/*
 * Carries a payment id plus an optional amount that may be null.
 */
package com.obdatra.sdk.core.internal.model

data class HipsEmvUpdateRequestBody(
    val payment_id: String,
    val amount: Int?
)
