/*
 * Declares the gratuity check for a transaction on a given reader model, and its outcomes. Every
 * result keeps the transaction as passed in. Valid and Skipped also carry an updated transaction,
 * while TooHigh and TooLow carry the computed total. The companion builds the implementation
 * around a gratuity amount validator.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityAmountValidator

interface CardGratuityValidator {
    sealed class Result{
        abstract val old: TransactionInfo

        class Valid(val new: TransactionInfo, override val old: TransactionInfo): Result()
        class Skipped(val new: TransactionInfo, override val old: TransactionInfo): Result()
        class TooHigh(val gratuity: Long, override val old: TransactionInfo): Result()
        class TooLow(val gratuity: Long, override val old: TransactionInfo): Result()
        class Error(override val old: TransactionInfo): Result()
    }

    fun validateGratuity(
        transaction: TransactionInfo,
        gratuity: Long?,
        readerModel: ReaderModel
    ) : Result

    companion object {
        internal fun create(): CardGratuityValidator {
             return CardGratuityValidatorImpl(GratuityAmountValidator.create())
        }
    }
}
