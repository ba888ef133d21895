/*
 * Groups integer amounts with their currency code as one immutable value.
 */
package com.obdatra.sdk.core.internal.model

internal data class AmountResult(
    val grossAmount: Int,
    val tipAmount: Int,
    val cashbackAmount: Int,
    val taxVat: Int,
    val currencyCode: String
)
