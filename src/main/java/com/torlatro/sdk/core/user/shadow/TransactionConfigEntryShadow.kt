/*
 * Holds one transaction config entry decoded by kotlinx.serialization; each field is optional,
 * defaults to null, and is read from its upper-case serial name.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransactionConfigEntryShadow(
    @SerialName("MIN_TRANSACTION_AMOUNT")
    val minTransactionAmount: Long? = null,
    @SerialName("MAX_TRANSACTION_AMOUNT")
    val maxTransactionAmount: Long? = null,
    @SerialName("CARD_HOLDER_ENTRY_PAN_REGEX")
    val cardHolderEntryPanRegex: String? = null
)
