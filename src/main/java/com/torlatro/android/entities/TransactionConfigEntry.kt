package com.torlatro.android.entities

/**
 * Limits of one payment type in one currency, in minor units.
 */
interface TransactionConfigEntry {
    val minTransactionAmount: Long?
    val maxTransactionAmount: Long?
    val cardHolderEntryPanRegex: String?

    companion object : (Long?, Long?, String?) -> TransactionConfigEntry {
        override operator fun invoke(
            minTransactionAmount: Long?,
            maxTransactionAmount: Long?,
            cardHolderEntryPanRegex: String?,
        ): TransactionConfigEntry = TransactionConfigEntryImpl(minTransactionAmount, maxTransactionAmount, cardHolderEntryPanRegex)
    }
}
