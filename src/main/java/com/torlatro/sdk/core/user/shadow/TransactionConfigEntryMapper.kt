/*
 * Copies the amount limits and cardHolderEntryPanRegex from a transaction config shadow into a
 * TransactionConfigEntry.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.TransactionConfigEntry

internal class TransactionConfigEntryMapper {
    fun map(from: TransactionConfigEntryShadow): TransactionConfigEntry {
        // Fields are copied as they are, with no defaults or checks applied.
        return TransactionConfigEntry(
            minTransactionAmount = from.minTransactionAmount,
            maxTransactionAmount = from.maxTransactionAmount,
            cardHolderEntryPanRegex = from.cardHolderEntryPanRegex
        )
    }
}
