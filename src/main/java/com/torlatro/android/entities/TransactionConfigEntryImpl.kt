/*
 * Holds an optional minimum and maximum amount as Long and a regex string; any of them may be
 * null.
 */
package com.torlatro.android.entities

internal data class TransactionConfigEntryImpl(
    override val minTransactionAmount: Long?,
    override val maxTransactionAmount: Long?,
    override val cardHolderEntryPanRegex: String?
) : TransactionConfigEntry
